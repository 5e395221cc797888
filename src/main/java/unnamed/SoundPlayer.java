/*
 * Plays game sounds described by a table. Each row gives a resource path index, a MIME type index
 * and a disable flag. In single mode, which the constructor always selects, play creates one
 * Player lazily and replaces it when a different sound is requested. Multi mode keeps a prefetched
 * Player per row. stop, shutdown and replay act on the last sound recorded by play; exceptions are
 * printed and swallowed rather than thrown.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {
    /**
     * 声音开关
     */
    public static boolean enabled = true;

    private String[] resourcePaths  = null;

    /**
     * Row i holds [0] an index into resourcePaths, [1] an index into mimeTypes, and [2], where a
     * value of 1 makes load, play and stop skip the sound.
     */
    private int[][] soundTable      = null;

    /**
     * Indexed by sound index. replay only repeats a sound whose entry is true.
     */
    private boolean[] loops         = null;

    private static final String[] mimeTypes = new String[] {
            "audio/midi", "audio/amr", "audio/mmf", "audio/x-wav"
    };

    public Player[] players         = null;

    public Player singlePlayer      = null;

    private boolean singleMode      = false;

    /**
     * Stays -1 until the first successful play; stop and stopSound ignore -1.
     */
    public int currentIndex         = -1;

    public int currentLoopCount     = -1;


    /**
     * 声音的强度
     */
    public static int volume = 100;

    /**
     * 构造函数
     */
    public SoundPlayer(String[] resourcePaths, int[][] soundTable, boolean[] loops,
                       boolean singleMode) {

        this.resourcePaths = resourcePaths;
        this.soundTable  = soundTable;
        this.loops       = loops;
        this.singleMode  = singleMode;

        // The field ends up true whatever singleMode argument was passed, so loadAll is not
        // reached from this constructor.
        this.singleMode = true;

    	//如果不是单模式
        if (!this.singleMode) {
            loadAll();
        }
    }

    private void loadAll() {
        try {
            players = new Player[soundTable.length];
            for (int i = 0; i < soundTable.length; i++) {
                loadSound(soundTable[i][0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadSound(int index) {
        InputStream is = null;
        try {
            if (soundTable[index][2] == 1) {
                return;
            }
            // Get an input stream for the MIDI data
            is = getClass().getResourceAsStream(resourcePaths[soundTable[index][0]]);

            if (is == null)
                return;

            // Multi mode prefetches at load time. Single mode only realizes the Player and leaves
            // prefetching to play.
            if (!singleMode) {
                players[index] = Manager.createPlayer(is,
                        mimeTypes[soundTable[index][1]] );

                players[index].realize();
                players[index].prefetch();
                VolumeControl vc = (VolumeControl)players[index].getControl("VolumeControl");
                // The level comes from the static volume and is applied only when a Player is
                // created.
                vc.setLevel(volume);

            } else {
                singlePlayer = Manager.createPlayer (is,
                        mimeTypes[soundTable[index][1]] );
                singlePlayer.realize();
                VolumeControl vc = (VolumeControl)singlePlayer.getControl("VolumeControl");
                vc.setLevel(volume);
            }

            // The stream is closed as soon as the Player exists. The finally block closes it if an
            // exception came first.
            is.close();
            is = null;

            System.gc();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Replaces the Player for index with data from /res/sound/ plus path, closing the old one
     * first. The MIME type still comes from the table row.
     */
    public final void reloadSound(int index, String path) {
        InputStream is = null;
        try {
            if (soundTable[index][2] == 1) {
                return;
            }
            is = getClass().getResourceAsStream("/res/sound/" + path);
            if (is == null)
                return;

            if (!singleMode) {
                if (players[index] != null) {
                    players[index].close();
                    players[index] = null;
                }

                players[index] = Manager.createPlayer(is,
                        mimeTypes[soundTable[index][1]] );
                players[index].realize();
                players[index].prefetch();

                VolumeControl vc = (VolumeControl)players[index].getControl("VolumeControl");
                vc.setLevel(volume);

            } else {
                if (singlePlayer != null) {
                    singlePlayer.close();
                    singlePlayer = null;
                }

                singlePlayer = Manager.createPlayer (is,
                        mimeTypes[soundTable[index][1]] );
                singlePlayer.realize();

                VolumeControl vc = (VolumeControl)singlePlayer.getControl("VolumeControl");
                vc.setLevel(volume);

            }

            is.close();
            is = null;

            System.gc();


        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
            }
        }
    }

    public final void play(int index, int loopCount) {
        try {
            if (!enabled) {
                return;
            }

            if (index == -1) {
                return;
            }

            if (soundTable[index][2] == 1) {
                return;
            }
            //如果不是单个模式
            if (!singleMode) {
            	//如果没有加载
                if (players[index] == null)
                    return;
                //如果当前播放索引与现在的播放的索引不同，先停止当前播放的
                //现在开始播放新的
                if (index != currentIndex && currentIndex != -1) {
                    // Multi mode stops the previously played sound before starting a different
                    // one.
                    stopSound(currentIndex);
                }

                // Only start the player if it is not already running
                if (players[index].getState() != Player.STARTED) {

                    // Prefetch the music
                    players[index].prefetch();

                    // Restart the music from the beginning if we need to
                    if (players[index].getMediaTime() != 0)
                        players[index].setMediaTime(0);

                    // Set the loop count
                    players[index].setLoopCount(loopCount);

                    // Start playing the music
                    players[index].start();
                }

            } else {
            	//如果还没有加载完成
                if (singlePlayer == null) {
                	// With no Player yet, one is loaded. For a different sound than last time,
                	// restartSound releases the old Player and loads the new one. Asking again for
                	// the same sound keeps the existing Player.
                	loadSound(index);

                //不为空时 切换
                //如果当前播放的不是新要播放的声音，把当前的释放了，在加载新的声音
                } else if ( index != currentIndex && currentIndex != -1) {
                	restartSound(index);
                }

                // Only start the player if it is not already running
                if (singlePlayer.getState() != Player.STARTED) {

                    // Prefetch the music
                    singlePlayer.prefetch();

                    // Restart the music from the beginning if we need to
                    if (singlePlayer.getMediaTime() != 0)
                        singlePlayer.setMediaTime(0);

                    // Set the loop count
                    singlePlayer.setLoopCount(loopCount);

                    // Start playing the music
                    singlePlayer.start();
                }
            }
            // Not reached after the early returns above, so stop and replay use the last sound
            // that got this far.
            currentIndex     = index;
            currentLoopCount = loopCount;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void stop() {
        stopSound(currentIndex);
    }

    private void stopSound(int index) {
        try {
            if (index == -1) {
                return;
            }
            if (soundTable[index][2] == 1) {
                return;
            }
            // Single mode also deallocates after stopping, so the next play prefetches again.
            // Multi mode only stops and rewinds, keeping the prefetched data.
            if (singleMode) {
                if (singlePlayer == null)
                    return;

                // Stop Player if it's already running
                if (singlePlayer.getState() == Player.STARTED) {
                    singlePlayer.stop();

                    // Reset So That Music Always Starts From Beginning
                    singlePlayer.setMediaTime(0);
                    singlePlayer.deallocate();
                }
            } else {
                if (players == null)
                    return;
                if (players[index] == null)
                    return;
                // Stop Player if it's already running
                if (players[index].getState() == Player.STARTED) {
                    players[index].stop();

                    // Reset So That Music Always Starts From Beginning
                    players[index].setMediaTime(0);

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void restartSound(int index) {
        try {
            releaseSound(index);
            loadSound(index);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops, then deallocates and closes. Afterwards the reference is null, and play must load the
     * sound again.
     */
    private void releaseSound(int index) {
        try {
            stopSound(index);

            if (!singleMode) {
                if (players[index] != null) {
                    try {
                         players[index].deallocate();
                    } catch (Exception e) {
                    }

                    players[index].close();
                    players[index] = null;

                }
            } else {

                if (singlePlayer == null)
                    return;
                singlePlayer.deallocate();
                singlePlayer.close();
                singlePlayer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void releaseAll() {
    	//单模式
        if (singleMode) {
            // Single mode has no per-row players, so there is nothing to walk.
            return;
        }
        
        for (int i = 0; i < soundTable.length; i++) {
            releaseSound(i);
        }
    }

    public final void shutdown() {

    	//如果是单模式
        if (singleMode) {
            // Index 0 only reaches stopSound. The single Player is deallocated and closed whatever
            // sound it holds.
            releaseSound(0);
        }
        //多模式
        else {
            releaseAll();
        }

        System.gc();
    }

    public final void stopAll() {
        stop();
    }

    public final void replay() {
        // Blocks the calling thread for one second before replaying.
        try {
            // delay
            Thread.sleep(1000);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Replays the last sound with its last loop count, but only when its loops entry is true.
        if (currentIndex != -1 && loops[currentIndex])
            play(currentIndex, currentLoopCount);
    }

}
