package com.torbebex.ad;

import java.lang.ref.WeakReference;

public class TorbebexAdController {
	private static final String className = "TorbebexAdController";

	private TorbebexAdView adView = null;
	/**
	 * A Thread starts once; after it ends, start() throws and viewAd(true) silently does nothing.
	 */
	private final Thread runAdThread;
	private final RunAd runAd;
	private volatile boolean visible;// 유저에게 광고가 보여지는지 여부를 나타낸다.

	public TorbebexAdController(TorbebexAdView adView) {
		this.adView = adView;

		runAd = new RunAd(this.adView);
		runAdThread = new Thread(runAd, "TpmnAdViewUpdater");
	}

	/** Close all ads. The TorbebexAdController is invalid after this call. */
	public void closeAd() {
		if (runAdThread != null && runAdThread.isAlive()) {
			runAdThread.interrupt();
		}

		// Interrupting ends the thread either in sleep or in wait.
		viewAd(false);
		adView = null;
	}

	/** Visible or invisible ad. */
	public void viewAd(boolean show) {
		// Showing needs a foreground view; hiding only raises the hold flag, so the thread
		// finishes its current sleep and then waits.
		this.visible = show;
		if (this.visible) {
			if (adView == null) {
				return;
			}
			if (!adView.isInForeground()) {
				return;
			}
			if (runAdThread != null) {
				if (runAd.bHold) {
					runAd.push();
				} else {
					try {
						if (!runAdThread.isAlive()) {
							runAdThread.start();
						}
					} catch (Exception e) {
					}
				}
			}
		} else {
			if (runAd != null) {
				runAd.hold();
			}
		}
	}

	private final class RunAd implements Runnable {
		/**
		 * Weak reference, so a running thread does not keep the view alive.
		 */
		private final WeakReference<TorbebexAdView> weakReferenceAdview;
		private final Object lock = new Object();
		private volatile boolean bHold = false;

		public RunAd(TorbebexAdView adView) {
			this.weakReferenceAdview = new WeakReference<TorbebexAdView>(adView);
		}

		@Override
		public void run() {
			while (true) {
				try {
					// 백그라운드에서 광고를 받아오는 쓰레드
					TorbebexAdView adView = weakReferenceAdview.get();
					if (adView != null && adView.isInForeground()) {
						if (adView.isShown()) {
							if (!bHold) {
								// 뷰가 보여질떄 업데이트를 한다
								adView.loadAd();
							}
						}
						// 정의된 광고 refresh interval로 sleep
						Thread.sleep(adView.getRefreshInterval() * 1000);
					} else {
						// A missing or background view parks the thread until push(). The view is
						// looked at again after the hold is raised, so a viewAd(true) that came in
						// between, and found no hold to push, does not leave the thread parked.
						hold();
						if (visible && adView != null && adView.isInForeground()) {
							push();
						}
					}

				} catch (Exception e) {
					break;
				}
				synchronized (lock) {
					while (bHold) {
						try {
							lock.wait();
						} catch (InterruptedException e) {
							return;
						}
					}
				}
				// Clears the interrupt flag while checking it.
				if (Thread.interrupted()) {
					break;
				}
			}
		}

		public void hold() {
			synchronized (lock) {
				bHold = true;
			}
		}

		public void push() {
			synchronized (lock) {
				bHold = false;
				lock.notifyAll();
			}
		}
	}
}
