/*
 * Static helpers that build ChainedConsumer pairs and run both of their consumers.
 */
package app.functions;

import java.io.IOException;
import java.util.Objects;

import org.apache.commons.io.function.IOConsumer;

public final class Consumers <T> {

    public static <T> IOConsumer<T> chainConsumers(IOConsumer<? super T> before,
                                                    IOConsumer<? super T> after) {
        // Only after is checked here, so a null before fails later, when accept is called.
        Objects.requireNonNull(after);
        return new ChainedConsumer(before, after);
    }

    public static void acceptBoth(final IOConsumer consumer1, final IOConsumer consumer2, final Object t) throws IOException  {
        consumer1.accept(t);
        consumer2.accept(t);
    }
}
