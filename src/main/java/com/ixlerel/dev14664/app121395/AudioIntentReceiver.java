/*
 * Turns the system's audio-becoming-noisy broadcast into a pause request sent to AudioService, so
 * playback stops when output is about to switch.
 */
package com.ixlerel.dev14664.app121395;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

public class AudioIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // headphones unplugged: pause instead of playing through the speaker
        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
            // The command travels as the intent action, and the explicit class targets
            // AudioService directly.
            context.startService(new Intent(AudioService.ACTION_PAUSE, null, context, AudioService.class));
        }
    }

}
