/*
 * Runnable that scrolls host when run: kind 0 scrolls to item 0 with the flag false, and any other
 * kind scrolls to findCenteredIndex with it true.
 */
package app.ui;

/**
 * Posted scroll actions for the carousel.
 */
public final class RetryTask implements Runnable {
    public final int kind;
        public final AdCarousel host;

        public RetryTask(AdCarousel host, int kind) {
            this.kind = kind;
            this.host = host;
        }

        @Override
        public void run() {
            switch (kind) {
                case 0: // jump to the first item
                    host.scrollToItem(0, false);
                    break;
                default: // scroll to the centered item
                    host.scrollToItem(host.findCenteredIndex(), true);
                    break;
            }
        }
    }
