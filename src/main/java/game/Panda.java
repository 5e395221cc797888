/*
 * MIDlet entry point: it builds the game canvas, starts a thread that runs it, and shows it when
 * the platform calls startApp. Before play begins it reads the quit time stored at the last exit
 * and turns the gap into whole offline hours on the canvas's game state. On exit it stops sound,
 * saves the world and the pet, then stores the current time for the next launch.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.PetGameCanvas;
import unnamed.SaveStore;

public class Panda extends MIDlet {
    /********************************************************
     * 系统控制代码
     ********************************************************/

    /**
     * 主界面实例
     */
    public PetGameCanvas canvas;

    /**
     * 游戏界面刷新线程
     */
    public Thread gameThread;

    /**
     * 实例对象
     */
    public static Panda instance;

    /**
     * MIDlet的显示画布
     */
    public Display display;

    public Panda() {
        instance = this;
        canvas = new PetGameCanvas();
        canvas.running = true;
        display = Display.getDisplay(this);
        //启动线程
        gameThread = new Thread(canvas);
        gameThread.start();
        // This runs last because it writes into canvas.gameState, which only exists once the
        // canvas has been built.
        restoreQuitTime();
    }

    /**
     * 游戏结束，退出
     */
    public void destroyApp(boolean unconditional) {
        try {
            // Stop the sound
            if (canvas.sound != null) {
                canvas.sound.stop();// 停止声音
            }
        } catch (Exception e) {
        }

        canvas.saveWorld();

        //保存宠物数据
        if (canvas.pet != null) {
            canvas.pet.save();
        }
        //保存时间
        saveQuitTime();
        // notifyDestroyed comes after all the saves, so the data is written before the platform
        // ends the MIDlet.
        notifyDestroyed();

    }

    public void pauseApp() {
    }

    public void startApp() {
        display.setCurrent(canvas);
    }

    private static void saveQuitTime() {
        SaveStore rms = new SaveStore();
        try {
            //打开数据
            rms.openStore("time");
            rms.putString("quitingTime", System.currentTimeMillis() + "");
            rms.save();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void restoreQuitTime() {
        SaveStore rms = new SaveStore();
        try {
            long dif = 0;

            //打开数据存储
            rms.openStore("time");
            String value = SaveStore.getString("quitingTime");

            if (value != null) {
                // The stored value is milliseconds written as a decimal string. With no stored
                // value, dif stays 0 and offline hours are 0. Example: 9,000,000 ms elapsed gives
                // 9,000,000 / 3,600,000 = 2 hours after integer division.
                dif = System.currentTimeMillis() - Long.parseLong(value);
            }

            rms.save();

            //换算成小时
            canvas.gameState.offlineHours = (int) (dif / (60 * 60 * 1000));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
