// Stand-in for the Nokia UI API's Sound, the phone's tone player, which a Nokia phone
// provides and no registry serves. It makes no noise: it keeps its state (playing after
// play, stopped after stop) and tells its listener when it stops.
package com.nokia.mid.sound;

public class Sound {
	public static final int FORMAT_TONE = 1;
	public static final int SOUND_PLAYING = 0;
	public static final int SOUND_STOPPED = 1;

	private int state = SOUND_STOPPED;
	private SoundListener listener;

	public Sound(byte[] data, int type) {
		if (data == null) {
			throw new NullPointerException("no tone data");
		}
	}

	public void play(int loop) {
		state = SOUND_PLAYING;
	}

	public void stop() {
		if (state == SOUND_PLAYING) {
			state = SOUND_STOPPED;
			if (listener != null) {
				listener.soundStateChanged(this, SOUND_STOPPED);
			}
		}
	}

	public int getState() {
		return state;
	}

	public void setSoundListener(SoundListener listener) {
		this.listener = listener;
	}
}
