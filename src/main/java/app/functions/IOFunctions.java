/*
 * Factory and helper methods behind the composite IOFunction and IOConsumer classes. The then and
 * after factories null-check the function being added and wrap it, together with the receiver, in
 * a new object. The apply and accept helpers hold the call order each composite uses, and the
 * supplier helpers return lambdas that evaluate lazily. identity and passThrough back
 * IdentityIOFunction.
 */
package app.functions;

import java.io.IOException;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.commons.io.function.IOConsumer;
import org.apache.commons.io.function.IOFunction;
import org.apache.commons.io.function.IOSupplier;

public final class IOFunctions<T, R> {

    public static <T, R> IOConsumer<T> thenConsumer(IOFunction<T, R> function, Consumer<? super R> consumer) {
        // Only the added consumer is checked, so a null function fails only when the composite is
        // used.
        Objects.requireNonNull(consumer);
        return new IOFunctionThenConsumer<>(function, consumer);
    }

    public static <T, R> IOConsumer<T> thenIOConsumer(IOFunction<T, R> function, IOConsumer<? super R> consumer) {
        Objects.requireNonNull(consumer);
        return new IOFunctionThenIOConsumer<>(function, consumer);
    }

    public static <T, R> IOFunction<T, R> thenFunction(IOFunction<T, R> function, Function<? super R, ? extends R> nextFunction) {
        Objects.requireNonNull(nextFunction);
        return new IOFunctionThenFunction<>(function, nextFunction);
    }

    public static <T, R> IOFunction<T, R> thenIOFunction(IOFunction<T, R> function, IOFunction<R, R> nextFunction) {
        Objects.requireNonNull(nextFunction);
        return new IOFunctionThenIOFunction<>(function, nextFunction);
    }

    public static <T, R> IOFunction<T, R> afterFunction(IOFunction<T, R> outerFunction, Function<? super T, ? extends T> innerFunction) {
        Objects.requireNonNull(innerFunction);
        return new IOFunctionAfterFunction<>(outerFunction, innerFunction);
    }

    /**
     * The after factories put the new function on the input side, while the then factories put it
     * on the output side.
     */
    public static <T, R> IOFunction<T, R> afterIOFunction(IOFunction<T, R> outerFunction, IOFunction<T, T> innerFunction) {
        Objects.requireNonNull(innerFunction);
        return new IOFunctionAfterIOFunction<>(outerFunction, innerFunction);
    }

    /**
     * Creates a supplier that applies {@code function} to the value obtained from {@code supplier}.
     * If evaluation of either throws an exception, it is relayed to the caller of the composed supplier.
     *
     * @param function the function applied to the supplied value
     * @param supplier the supplier of the function's input
     * @param <T>      The type of input to the function.
     * @param <R>      The type of output of the function, and of the composed supplier.
     * @return A composed supplier
     */
    public static <T, R> IOSupplier<R> supplierThenApply(IOFunction<T, R> function, Supplier<? extends T> supplier) {
        Objects.requireNonNull(supplier);
        // The supplier runs again on each get of the returned supplier, so no value is cached; a
        // counting supplier would give a new input on every call.
        return () -> function.apply(supplier.get());
    }

    public static <T, R> IOSupplier<R> ioSupplierThenApply(IOFunction<T, R> function, IOSupplier<? extends T> supplier) {
        Objects.requireNonNull(supplier);
        return () -> function.apply(supplier.get());
    }

    public static <T, R> R applyThen(IOFunction<T, R> function, IOFunction<R, R> nextFunction, T t) throws IOException {
        // The result of function feeds nextFunction; an exception from either one propagates, and
        // nextFunction is skipped when function throws.
        return nextFunction.apply(function.apply(t));
    }

    public static <T, R> R applyThenFunction(IOFunction<T, R> function, Function<? super R, ? extends R> nextFunction, T t) throws IOException {
        return nextFunction.apply(function.apply(t));
    }

    public static <T, R> void acceptThen(IOFunction<T, R> function, IOConsumer<R> consumer, T t) throws IOException {
        // The consumer receives the function's result, not the original input.
        consumer.accept(function.apply(t));
    }

    public static <T, R> void acceptThenConsumer(IOFunction<T, R> function, Consumer<R> consumer, T t) throws IOException {
        consumer.accept(function.apply(t));
    }

    public static <T, R> R applyNested(IOFunction<T, R> outerFunction, IOFunction<T, T> innerFunction, T t) throws IOException {
        // The inner call runs first, so both nested helpers compute outer(inner(t)).
        return outerFunction.apply(innerFunction.apply(t));
    }

    public static <T, R> R applyNestedFunction(IOFunction<T, R> outerFunction,
                                               Function<? super T, ? extends T> innerFunction, T t) throws IOException {
        return outerFunction.apply(innerFunction.apply(t));
    }

    public static <T> IOFunction<T, T> identity() {
        // Each call returns a new instance, and instances hold no state.
        return new IdentityIOFunction<>();
    }

    public static <T> T passThrough(T t) {
        return t;
    }
}
