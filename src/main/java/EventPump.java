/**
 * Runs commands on its own thread; it needs a notify on the game lock after each command is set.
 */
final class EventPump implements Runnable {
    public final void run() {
        while (true) {
            // Only a value other than -1 means a command is waiting; it is cleared after handling.
            if (GameMidlet.getPlayerStateValue() != -1) {
                GameMidlet.playSound(GameMidlet.getPlayerStateValue(), GameMidlet.getPlayerLoopsValue());
                GameMidlet.resetPlayerState(-1);
            }
            try {
                synchronized (GameMidlet.getSoundThread()) {
                    GameMidlet.getSoundThread().wait();
                }
            } catch (Exception e) {
            }
        }
    }
}
