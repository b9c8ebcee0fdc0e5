package com.cyvotor.program;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The phases the engine passes while it starts, as it reports them through setPhase.
 */
public final class ProgramPhases {

	/** In the order the engine passes them. */
	public enum Phase {
		STARTUP,
		INTROSCREEN
	}

	private static final ProgramPhases instance = new ProgramPhases();

	/** The last phase reported, null while the engine is not running. */
	private Phase mPhase = null;

	private final List<Object[]> mWaiters = new ArrayList<Object[]>();

	private ProgramPhases() {
	}

	public static ProgramPhases getInstance() {
		return instance;
	}

	/**
	 * Runs r once the engine has reached phase, at once if it has already passed it; on its own
	 * thread if async, else on the thread that reports the phase (or the caller's).
	 */
	public void waitForPhase(Phase phase, boolean async, Runnable r) {
		synchronized (this) {
			if (!reached(phase)) {
				mWaiters.add(new Object[] { phase, async, r });
				return;
			}
		}
		run(async, r);
	}

	/** Called by the engine as it reaches each phase, and with null once it has stopped. */
	public void setPhase(Phase phase) {
		List<Object[]> due = new ArrayList<Object[]>();
		synchronized (this) {
			mPhase = phase;
			for (Iterator<Object[]> it = mWaiters.iterator(); it.hasNext();) {
				Object[] w = it.next();
				if (reached((Phase) w[0])) {
					due.add(w);
					it.remove();
				}
			}
		}
		for (Object[] w : due)
			run((Boolean) w[1], (Runnable) w[2]);
	}

	private boolean reached(Phase phase) {
		return mPhase != null && mPhase.compareTo(phase) >= 0;
	}

	private static void run(boolean async, Runnable r) {
		if (async)
			new Thread(r, "ProgramPhases").start();
		else
			r.run();
	}
}
