/*
 * Plays short sounds through a SoundPool of up to eight streams. Callers register each sound with
 * loadSound under their own integer id, then trigger it with playSound, which looks the id up in
 * the shared map and can scale the volume to the current media volume. Playing an id that was
 * never loaded returns 0 instead of a stream id.
 */
package com.belsarix.barcodescansdk;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

public class BeepPlayer {
    private SoundPool soundPool;
    private HashMap<Integer,Integer> soundIds;
    private Context context;
    private AudioManager audioManager;

    public BeepPlayer(Context context) {
        this.context=context;
        SoundPool.Builder builder=new SoundPool.Builder();
        builder.setMaxStreams(8);
        AudioAttributes.Builder ab=new AudioAttributes.Builder();
        ab.setUsage(AudioAttributes.USAGE_MEDIA);
        ab.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION);
        AudioAttributes aat=ab.build();
        builder.setAudioAttributes(aat);
        soundPool=builder.build();
        soundIds=new HashMap<>();
        audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);

    }

    /**
     * Returns 0 for an unregistered id, otherwise the SoundPool stream id. With adjustVolume set,
     * the gain is the media stream's current level over its maximum, so 6 of 15 gives 0.4 on both
     * channels. Without it the gain is 1. The sound plays at priority 100, with no loop and at
     * normal rate.
     */
    public int playSound(int id,boolean adjustVolume) {
        Integer soundId = soundIds.get(id);
        if(soundId==null){
            return 0;
        }
        float volume=1;
        if(adjustVolume) {
            float actualVolume = (float) audioManager
                    .getStreamVolume(AudioManager.STREAM_MUSIC);
            float maxVolume = (float) audioManager
                    .getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            volume = actualVolume / maxVolume;
        }
        int streamId = soundPool.play(soundId, volume, volume, 100, 0, 1f);
        return streamId;
    }
    /**
     * SoundPool loads asynchronously, so the sample may not be ready for a playSound that comes
     * right after this. Loading the same id again replaces its mapping.
     */
    public void loadSound(int id, int rid){
        int sid= soundPool.load(context,rid,1);
        soundIds.put(id,sid);
    }

}
