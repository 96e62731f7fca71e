/*
 * An IOFunction that returns its input unchanged, so composing it with another function gives that
 * function's behaviour. Its andThen and compose overloads delegate to the IOFunctions factories
 * and wrap this instance like any other IOFunction.
 */
package app.functions;

import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.commons.io.function.IOConsumer;
import org.apache.commons.io.function.IOFunction;
import org.apache.commons.io.function.IOSupplier;

/**
 * Returns its input argument.
 *
 * @param <T> the type of the input and output objects to the function.
 */

public final class IdentityIOFunction<T> implements IOFunction<T, T> {

    public IdentityIOFunction() {}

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

    /**
     * Declares no IOException and returns the same reference, including null.
     */
    @Override
    public final T apply(T t) {
        return IOFunctions.passThrough(t);
    }

    @Override
    public IOFunction compose(Function function) {
        // For example, identity composed with x -> x + 1 gives apply(4) = 5, since the identity
        // outer step keeps the inner result as it is.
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
