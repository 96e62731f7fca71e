package app.functions;

import java.io.IOException;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.commons.io.function.IOConsumer;
import org.apache.commons.io.function.IOFunction;
import org.apache.commons.io.function.IOSupplier;

/**
 * Composes an {@link IOFunction} with a {@link Function} that produces its input.
 *
 */

public final class IOFunctionAfterFunction<T, R> implements IOFunction<T, R> {

    /**
     * Holds the Function as a field
     */
    public final IOFunction<T, R> outerFunction;
    /**
     * The inner part is a plain Function, so it throws no checked exception; only outerFunction
     * can throw IOException.
     */
    public final Function<? super T, ? extends T> innerFunction;

    /**
     * Constructs an instance with the given functions.
     *
     * @param outerFunction The outer function.
     * @param innerFunction The function responsible for producing the input for {@code outerFunction}.
     */
    public IOFunctionAfterFunction(final IOFunction<T, R> outerFunction, final Function<? super T, ? extends T> innerFunction) {
        this.outerFunction = outerFunction;
        this.innerFunction = innerFunction;
    }

    /**
     * Each composition wraps this whole nesting in a new object and leaves it unchanged.
     */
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
        // innerFunction runs first. For example, inner x*2 and outer x+1 give 7 for input 3.
        return IOFunctions.applyNestedFunction(outerFunction, innerFunction, t);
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
