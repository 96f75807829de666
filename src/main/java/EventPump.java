/**
 * Runs commands on its own thread; it needs a notify on the game lock after each command is set.
 */
final class EventPump implements Runnable {
    public final void run() {
        while (true) {
            // Only a value other than -1 means a command is waiting; it is cleared after handling.
            if (Game.getPendingCommand() != -1) {
                Game.handleCommand(Game.getPendingCommand(), Game.getPendingArg());
                Game.setPendingCommand(-1);
            }
            try {
                synchronized (Game.getLock()) {
                    Game.getLock().wait();
                }
            } catch (Exception e) {
            }
        }
    }
}
