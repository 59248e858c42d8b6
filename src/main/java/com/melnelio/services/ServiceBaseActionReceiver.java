package com.melnelio.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;

import com.melnelio.application.App;
import com.melnelio.constants.Constants;
import com.melnelio.send_query.Requests;
import com.melnelio.send_query.Sender;

class ServiceBaseActionReceiver extends BroadcastReceiver {

    final ServiceBase service;

    ServiceBaseActionReceiver(ServiceBase service) {
        this.service = service;
    }

    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            switch (intent.getAction()) {
                case ServiceBase.ACTION_STOP_SERVICE:
                    service.isStopServiceRequred = true;
                    service.stopSelf();
                    break;

                case ServiceBase.ACTION_PLAY_SOUND:
                    float volume = intent.getFloatExtra(ServiceBase.EXTRA_SOUND_VOLUME, 0.8f);
                    int res = intent.getIntExtra(ServiceBase.EXTRA_SOUND_RES_ID, -1);
                    if (res != -1) {
                        if (service.soundPool == null) {
                            if (android.os.Build.VERSION.SDK_INT >= 21) {
                                SoundPool.Builder spb = new SoundPool.Builder();
                                spb.setMaxStreams(Integer.MAX_VALUE);
                                service.soundPool = spb.build();
                            } else {
                                service.soundPool = new SoundPool(Integer.MAX_VALUE, AudioManager.STREAM_MUSIC, 0);
                            }
                            service.soundPool.setOnLoadCompleteListener((soundPool, sampleId, status) -> service.soundPool.play(sampleId, volume, volume, 0, 0, 1f));
                        }

                        service.soundPool.load(App.getInstance().getContext(), res, 1);
                    }
                    break;

                case ServiceBase.ACTION_OPEN_INSTRUCTION:
                    service.requredInstructionPageName = intent.getStringExtra(ServiceBase.EXTRA_INSTRUCTION_PAGE_NAME);
                    Sender.newInstance().send(service, Requests.getDynamicRequest(service, "39", Constants.INSTRUCTION_PAGE_ID, Constants.Trans.INSTRUCTION), Constants.Trans.INSTRUCTION);
                    break;
            }
        }
    }
}
