/*
 * Forwards AudioManager's audio port and patch update callbacks to one listener supplied by the
 * caller. A single inner listener is created in the constructor and is the object actually
 * registered with the AudioManager; each callback it receives is passed on to whatever outer
 * listener is stored at that moment. Registration stores the outer listener before registering,
 * and unregistering clears it before unregistering.
 */
package com.bravimex.packageinterface;

import android.media.AudioManager;
import android.media.AudioPatch;
import android.media.AudioPort;

public class AudioPortListener {
    private OnOutAudioPortUpdateListener mListener = null;
    /**
     * Created once and reused, so register and unregister always hand the AudioManager the same
     * object.
     */
    private InnerAudioPortListener mInner =null;    
			
    public AudioPortListener(){
        mInner = new InnerAudioPortListener();
    }

    public void registerOutAudioPortUpdateListener(AudioManager am, OnOutAudioPortUpdateListener l){
        mListener = l; 	            
        if(null != mInner){
		am.registerAudioPortUpdateListener(mInner);		
        }
    }
    /**
     * The l argument is not consulted; whatever listener is currently stored is cleared.
     */
    public void unregisterOutAudioPortUpdateListener(AudioManager am,OnOutAudioPortUpdateListener l){
        mListener = null; 	
        if(null != mInner){        
            am.unregisterAudioPortUpdateListener(mInner);		
        }		
    }

    public interface OnOutAudioPortUpdateListener {
        void onAudioPortListUpdate(AudioPort[] portList);
        void onAudioPatchListUpdate(AudioPatch[] patchList);
        void onServiceDied();
    }

    /**
     * Each callback checks for a stored listener, so a callback that arrives while none is set is
     * dropped.
     */
    private class InnerAudioPortListener implements AudioManager.OnAudioPortUpdateListener {
        public void onAudioPortListUpdate(AudioPort[] portList){
            if(null != mListener){ 
                mListener.onAudioPortListUpdate(portList);
            }
        }
        public void onAudioPatchListUpdate(AudioPatch[] patchList){					
            if(null != mListener){ 		
                mListener.onAudioPatchListUpdate(patchList);	
            }
        }
        public void onServiceDied(){
            if(null != mListener){ 		
                mListener.onServiceDied();	
            }
        }
    }
}
