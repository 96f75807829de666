/**
 * Plays the sounds asked for through requestSound on its own thread; requestSound notifies the
 * sound thread object after each request.
 */
final class EventPump implements Runnable {
    public final void run() {
        while (true) {
            // Only a value other than -1 means a sound request is waiting. It is taken and cleared
            // under the lock it is set under, so a request set while another is handled stays.
            int sound;
            synchronized (GameMidlet.getSoundThread()) {
                sound = GameMidlet.getPendingSound();
                GameMidlet.clearPendingSound(-1);
            }
            if (sound != -1) {
                GameMidlet.playSound(sound, GameMidlet.getPendingLoops());
            }
            try {
                synchronized (GameMidlet.getSoundThread()) {
                    // A request set since the check above is not waited past.
                    if (GameMidlet.getPendingSound() == -1) {
                        GameMidlet.getSoundThread().wait();
                    }
                }
            } catch (Exception e) {
            }
        }
    }
}
