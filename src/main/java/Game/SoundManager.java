/*
 * Plays MIDI byte arrays through JSR-135 Players kept in numbered slots, using parallel static
 * arrays for each slot's player, bytes, loop flag, play state and times. allocate sizes these
 * arrays. loadSound puts data into the first slot without a Player and grows the arrays by one
 * when none is free. playLoadedSound rebuilds the slot's Player from the stored bytes before each
 * start. The most recently constructed SoundManager is the listener given to each new Player. Its
 * callback clears play state at end of media and stops or restarts Players around device loss.
 */
package Game;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager implements PlayerListener
{
    private static SoundManager instance;

    // 音效是否允许标志
    private static boolean enabled = true;

    /**
     * Only tick() changes it, counting down once per update() call while ticking is set, then
     * clearing ticking at zero.
     */
    private static long timer = 0; // 计时器

    private static boolean ticking = false; // 是否正在计时

    // 音量控制
    public static int volume = 50; // 音量大小

    private static boolean muted = false; // 是否静音

    /**
     * Holds the control of the most recently created Player only.
     */
    private static VolumeControl volumeControl; // 音量控制对象

    // 音频管理相关的静态数组和变量
    private static int count = 0; // 声音计数
    /**
     * A value of 1 means the slot should be playing, so DEVICE_AVAILABLE restarts only those
     * slots; 0 means stopped.
     */
    private static int[] playState; // 播放状态
    private static boolean[] loop; // 循环状态
    private static long[] mediaTimes; // 媒体播放时间
    /**
     * -1 marks a slot that has not been started or was stopped.
     */
    private static long[] startTimes; // 播放开始时间
    private static byte[][] soundData; // 声音数据
    private static Player[] players = null; // 播放器数组

    public SoundManager()
    {
        instance = this;
    }

    // 计时器方法
    private static void tick()
    {
        if (ticking)
        {
            if (timer <= 0)
            {
                timer = 0;
                ticking = false;
            }
            else
            {
                timer--;
            }
        }
    }

    // 更新方法
    public static void update()
    {
        tick();
    }

    // PlayerListener接口实现方法
    @Override
    public final void playerUpdate(Player player, String event, Object eventData)
    {
        // Slots are matched by Player identity, and events from Players not in any slot are
        // ignored.
        int index = -1;

        // 找到对应的播放器索引
        for (int i = 0; players != null && i < players.length; i++)
        {
            if (players[i] == player)
                index = i;
        }
        if (index == -1)
            return;

        // Any exception from the Player is swallowed, so the callback itself never throws.
        try
        {
            // 处理播放结束事件
            if (event.equals(PlayerListener.END_OF_MEDIA) && player.getState() != Player.CLOSED)
            {
                // A looping Player keeps playState 1 at end of media, because its loop count is
                // -1.
                if (loop[index])
                {
                    return;
                }
                playState[index] = 0; // 设置为停止状态
            }

            // 处理设备不可用时的事件
            else if (event.equals(PlayerListener.DEVICE_UNAVAILABLE) && player.getState() != Player.CLOSED)
            {
                // Records where playback was interrupted before stopping.
                mediaTimes[index] = player.getMediaTime(); // 记录当前播放时间
                player.stop();
            }

            // 处理设备可用时的事件，恢复播放
            else if (event.equals(PlayerListener.DEVICE_AVAILABLE) && player.getState() != Player.CLOSED)
            {
                if (playState[index] == 1) // 如果需要播放
                {
                    if (loop[index])
                    {
                        player.setLoopCount(-1); // 设置为无限循环
                    }
                    else
                    {
                        player.setLoopCount(1); // 设置为一次播放
                    }
                    player.start();
                }
            }
        }
        catch (Exception e)
        {
        }
    }

    // 分配音频资源
    public static int allocate(int soundCount)
    {
        // Returns 0 with no change while slots exist; releaseAll resets count so allocation can
        // run again. allocate(0) builds empty arrays and leaves count at 0.
        if (count != 0)
            return 0;

        count = soundCount;
        if (players != null && players.length > 0)
        {
            return 0;
        }
        else
        {
            soundData = new byte[count][];
            players = new Player[count];
            for (int i = 0; i < count; i++)
            {
                players[i] = null;
            }

            playState = new int[count];
            for (int i = 0; i < count; i++)
                playState[i] = 0;

            loop = new boolean[count];
            for (int i = 0; i < count; i++)
                loop[i] = false;

            mediaTimes = new long[count];
            for (int i = 0; i < count; i++)
                mediaTimes[i] = 0;

            startTimes = new long[count];
            for (int i = 0; i < count; i++)
                startTimes[i] = -1;

            for (int i = 0; i < count; i++)
                soundData[i] = null;
        }

        return 1;
    }

    // 动态增加音频资源数量
    private static void grow()
    {
        // With no slots yet, allocate builds one-slot arrays.
        if (count == 0)
        {
            allocate(1);
            return;
        }

        // Copies every slot into arrays one longer and clears the new last slot. For example,
        // count 3 becomes 4: slots 0 to 2 are copied and slot 3 starts empty.
        count++;

        boolean[] tempLoop = new boolean[count];
        long[] tempMediaTimes = new long[count];
        long[] tempStartTimes = new long[count];
        int[] tempPlayState = new int[count];
        byte[][] tempSoundData = new byte[count][];
        Player[] tempPlayers = new Player[count];

        int a;
        for (a = 0; a < count - 1; a++)
        {
            tempPlayers[a] = players[a];
            tempPlayState[a] = playState[a];
            tempLoop[a] = loop[a];
            tempMediaTimes[a] = mediaTimes[a];
            tempStartTimes[a] = startTimes[a];
            tempSoundData[a] = soundData[a];
        }
        tempPlayers[a] = null;
        tempLoop[a] = false;
        tempMediaTimes[a] = 0;
        tempStartTimes[a] = -1;
        tempPlayState[a] = 0;

        players = null;
        playState = null;
        loop = null;
        mediaTimes = null;
        startTimes = null;

        players = tempPlayers;
        loop = tempLoop;
        mediaTimes = tempMediaTimes;
        startTimes = tempStartTimes;
        playState = tempPlayState;

        tempSoundData[a] = null;
        soundData = null;
        soundData = tempSoundData;
    }

    // 加载播放器
    private static int loadPlayer(byte[] soundDataBuffer, String type, int slot)
    {
        // With slot -1 the scan stops at the first null Player; otherwise it stops at slot.
        // Reaching count means no slot was found, so grow adds one, and index a, the old count,
        // becomes that new last slot.
        int a;
        for (a = 0; a < count; a++)
        {
            if (slot == -1 ? players[a] != null : a != slot)
                continue;
            else
                break;
        }
        if (a == count)
        {
            grow();
        }
        soundData[a] = soundDataBuffer;

        try
        {
            players[a] = Manager.createPlayer(new ByteArrayInputStream(soundDataBuffer), type);
            // The Player is realized before VolumeControl is queried, and the current volume and
            // mute state are applied to it.
            players[a].realize(); // 实例化播放器
            SoundManager.volumeControl = (VolumeControl) players[a].getControl("VolumeControl");
            if (volumeControl != null)
            {
                volumeControl.setLevel(volume); // 设置音量
                volumeControl.setMute(muted); // 设置静音状态
            }
            players[a].addPlayerListener(instance); // 添加播放器监听器
        }
        catch (Exception e)
        {
            // On failure the Player is closed and cleared but its bytes stay in soundData, and -2
            // is returned instead of the slot index.
            if (players[a] != null)
                players[a].close();
            players[a] = null;
            return -2;
        }
        return a;
    }

    // 加载音效
    public static int loadSound(byte[] sound_data)
    {
        return loadPlayer(sound_data, "audio/midi", -1);
    }

    // 释放音效资源
    public static int releaseSound(int sound_id)
    {
        // Returns 0 for an empty slot, 1 after stop, deallocate and close, and -2 if any step
        // throws, including an index out of range. soundData is kept so the slot can be rebuilt.
        try
        {
            if (players == null || players[sound_id] == null)
            {
                return 0;
            }

            players[sound_id].stop();
            players[sound_id].deallocate(); // 释放媒体资源
            players[sound_id].close();
            players[sound_id] = null;
        }
        catch (Exception e)
        {
            return -2;
        }
        return 1;
    }

    // 释放所有音效资源
    public static int releaseAll()
    {
        int released = 0;
        // Only slots that still held a Player are counted as released.
        for (int a = 0; a < count; a++)
        {
            if (releaseSound(a) == 1)
                released++;
        }

        // Resetting count lets allocate run again, while the playState, loop and time arrays keep
        // their old contents.
        count = 0;
        players = null;
        soundData = null;
        return released;
    }

    // 播放已加载的音效
    public static int playLoadedSound(int sound_id, boolean _loop)
    {
        if (!enabled)
            return -3;

        // Each play discards the old Player and builds a new one from the stored bytes in the same
        // slot. If that build fails, the null check below returns 0.
        releaseSound(sound_id);
        loadPlayer(soundData[sound_id], "audio/midi", sound_id);

        loop[sound_id] = _loop;

        try
        {
            if (players == null || players[sound_id] == null)
            {
                return 0;
            }

            startTimes[sound_id] = System.currentTimeMillis(); // 记录开始时间
            mediaTimes[sound_id] = 0;
            playState[sound_id] = 1;

            // The loop count is only set when the Player is neither started nor closed, since
            // JSR-135 rejects setLoopCount on a started Player.
            if (players[sound_id].getState() != Player.STARTED && players[sound_id].getState() != Player.CLOSED)
            {
                if (_loop)
                {
                    players[sound_id].setLoopCount(-1);
                }
                else
                {
                    players[sound_id].setLoopCount(1);
                }
            }
            players[sound_id].start(); // 启动播放器
        }
        catch (Exception e)
        {
            // If start fails, every other slot's Player is deallocated to free the device and
            // start is retried once; a second failure returns -2.
            try
            {
                for (int a = 0; a < count; a++)
                {
                    if (a == sound_id)
                        continue;

                    if (players[a] != null)
                        players[a].deallocate();
                }
                players[sound_id].start();
            }
            catch (Exception ee)
            {
                return -2;
            }
        }
        return 1;
    }

    // 停止播放已加载的音效
    public static int stopLoadedSound(int sound_id)
    {
        if (!enabled)
            return -3;

        try
        {
            if (players == null || players[sound_id] == null)
            {
                return 0;
            }

            // Clearing playState first means a later DEVICE_AVAILABLE event will not restart this
            // slot.
            startTimes[sound_id] = -1;
            mediaTimes[sound_id] = 0;
            playState[sound_id] = 0;
            players[sound_id].stop(); // 停止播放

            if (players[sound_id].getState() != Player.UNREALIZED)
                players[sound_id].setMediaTime(mediaTimes[sound_id]); // 设置媒体播放时间

            // Stopping also closes the Player, and the next playLoadedSound rebuilds it from
            // soundData.
            releaseSound(sound_id);
        }
        catch (Exception e)
        {
            return -2;
        }
        return 1;
    }
}
