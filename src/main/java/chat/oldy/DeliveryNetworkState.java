package chat.oldy;

final class DeliveryNetworkState {
    private Object current;

    /** true означает переход от ранее известной сети к другой. */
    synchronized boolean available(final Object network) {
        if (network == null) throw new IllegalArgumentException("Не указано подключение");
        // The first network seen after start or after a loss reports no change. Only a switch
        // between two networks returns true.
        final boolean changed = current != null && !current.equals(network);
        current = network;
        return changed;
    }

    /** true означает, что потеряна именно текущая сеть. */
    boolean lost(final Object network) {
        synchronized (this) {
            // Losing a network that was already replaced is ignored, so the current network stays
            // recorded.
            if (current == null || !current.equals(network)) return false;
            current = null;
            return true;
        }
    }
}
