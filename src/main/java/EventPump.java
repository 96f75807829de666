/**
 * Runs commands on its own thread; it needs a notify on the game lock after each command is set.
 */
final class EventPump implements Runnable {
    public final void run() {
        while (true) {
            // Only a value other than -1 means a command is waiting. It is taken and cleared under
            // the lock it is set under, so a command set while another is handled stays.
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
                    // A command set since the check above is not waited past.
                    if (GameMidlet.getPendingSound() == -1) {
                        GameMidlet.getSoundThread().wait();
                    }
                }
            } catch (Exception e) {
            }
        }
    }
}
