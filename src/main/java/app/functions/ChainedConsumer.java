/*
 * An IOConsumer that hands one value to two consumers in turn, first and then second; if first
 * throws, second is not called. andThen nests this pair inside a new pair.
 */
package app.functions;

import java.io.IOException;

import org.apache.commons.io.function.IOConsumer;

public final class ChainedConsumer implements IOConsumer {
    public final IOConsumer first;
    public final IOConsumer second;

    public ChainedConsumer(final IOConsumer first, final IOConsumer second) {
        this.first = first;
        this. second=second;
    }

    @Override
    public final void accept(final Object t) throws IOException {
        Consumers.acceptBoth(first, second, t);
    }

    @Override
    public IOConsumer andThen(IOConsumer after) {
        return Consumers.chainConsumers(this, after);
    }
}
