/*
 * An IOFunction that applies first to the input and then second to the result of first. Chaining
 * methods wrap this instance through the IOFunctions factories.
 */
package app.functions;

import java.io.IOException;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.commons.io.function.IOConsumer;
import org.apache.commons.io.function.IOFunction;
import org.apache.commons.io.function.IOSupplier;

public final class IOFunctionThenIOFunction<T, R> implements IOFunction<T, R> {

    public final IOFunction<T, R> first;
    /**
     * Takes the result of first and must return the same type, because its output is the
     * composite's result.
     */
    public final IOFunction<R, R> second;

    public IOFunctionThenIOFunction(final IOFunction<T, R> first, final IOFunction<R, R> second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public IOConsumer andThen(Consumer consumer) {
        return IOFunctions.thenConsumer(this, consumer);
    }

    @Override
    public IOConsumer andThen(IOConsumer consumer) {
        return IOFunctions.thenIOConsumer(this, consumer);
    }

    @Override
    public IOFunction andThen(Function function) {
        return IOFunctions.thenFunction(this, function);
    }

    @Override
    public IOFunction andThen(IOFunction function) {
        return IOFunctions.thenIOFunction(this, function);
    }

    @Override
    public final R apply(T t) throws IOException {
        // For example, if first parses "5" to 5 and second doubles it, apply("5") returns 10; if
        // first throws, second never runs.
        return IOFunctions.applyThen(first, second, t);
    }

    @Override
    public IOFunction compose(Function function) {
        return IOFunctions.afterFunction(this, function);
    }

    @Override
    public IOFunction compose(IOFunction function) {
        return IOFunctions.afterIOFunction(this, function);
    }

    @Override
    public IOSupplier compose(Supplier supplier) {
        return IOFunctions.supplierThenApply(this, supplier);
    }

    @Override
    public IOSupplier compose(IOSupplier supplier) {
        return IOFunctions.ioSupplierThenApply(this, supplier);
    }
}
