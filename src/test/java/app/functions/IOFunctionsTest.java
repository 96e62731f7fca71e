/*
 * Checks the IOFunctions composition helpers and IOFunction's default compose and andThen. The
 * fixtures are twice, plusOne and a plain Function version of plusOne, and seen records consumer
 * calls in the order they happen. JUnit builds a new instance for each test, so seen starts empty
 * every time.
 */
package app.functions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.commons.io.function.IOConsumer;
import org.apache.commons.io.function.IOFunction;
import org.junit.Test;

public class IOFunctionsTest {
    IOFunction<Integer, Integer> twice = x -> x * 2;
    IOFunction<Integer, Integer> plusOne = x -> x + 1;
    Function<Integer, Integer> plusOneFunction = x -> x + 1;
    List<Object> seen = new ArrayList<>();

    @Test
    @SuppressWarnings("unchecked")
    public void compositionsRunInnerFirstAndThenInOrder() throws Exception {
        // afterFunction and afterIOFunction run their second argument first (3*2=6, then +1=7);
        // thenFunction and thenIOFunction run their first argument first (twice then plusOne, also
        // 7).
        assertEquals(7, (int) IOFunctions.afterFunction(plusOne, (Function<Integer, Integer>) x -> x * 2).apply(3));
        assertEquals(7, (int) IOFunctions.afterIOFunction(plusOne, twice).apply(3));
        assertEquals(7, (int) IOFunctions.thenFunction(twice, plusOneFunction).apply(3));
        assertEquals(7, (int) IOFunctions.thenIOFunction(twice, plusOne).apply(3));
        IOFunction<Integer, Integer> identity = IOFunctions.identity();
        assertEquals((Object) 7, identity.compose(twice).andThen(plusOneFunction).apply(3));
        // Each compose adds a step before the chain and each andThen adds one after it, giving
        // 4(x-1)+2; for 2 that is 4*1+2=6.
        assertEquals((Object) 6, identity.andThen(plusOne).compose(twice).andThen(twice).compose((Function<Integer, Integer>) x -> x - 1).apply(2));
        // Both helpers apply twice to the supplied 3.
        assertEquals((Object) 6, IOFunctions.supplierThenApply(twice, () -> 3).get());
        assertEquals((Object) 6, IOFunctions.ioSupplierThenApply(twice, () -> 3).get());
        // Composing with a Supplier gives a supplier: it yields 6, then identity and plusOne make
        // 7.
        assertEquals((Object) 7, identity.andThen(plusOne).compose((Supplier<Integer>) () -> 6).get());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void consumersGetTheResultThenChainInOrder() throws Exception {
        // The consumer given to thenIOConsumer gets the result (6); the consumer chained by
        // andThen gets the original input (3), recorded as -3. The next two chains add 6, 5 and 9,
        // 9.
        IOFunctions.thenIOConsumer(twice, seen::add).andThen(x -> seen.add(-x)).accept(3);
        IOFunctions.thenConsumer(plusOne, seen::add).andThen(seen::add).accept(5);
        IOFunctions.<Integer>identity().andThen((IOConsumer<Integer>) seen::add).andThen(seen::add).accept(9);
        assertEquals(Arrays.asList(6, -3, 6, 5, 9, 9), seen);
    }

    @Test
    public void anIOExceptionStopsTheChain() {
        // failing throws before returning anything; recording adds its input to seen.
        IOFunction<Integer, Integer> failing = x -> {
            throw new IOException("stop");
        };
        IOFunction<Integer, Integer> recording = x -> {
            seen.add(x);
            return x;
        };
        // In both orders failing runs before recording, so recording is never reached.
        assertThrows(IOException.class, () -> IOFunctions.thenIOFunction(failing, recording).apply(1));
        assertThrows(IOException.class, () -> IOFunctions.afterIOFunction(recording, failing).apply(1));
        // chainConsumers stops at the first consumer's IOException; seen::add is not called.
        assertThrows(IOException.class, () -> Consumers.chainConsumers(x -> failing.apply((Integer) x), seen::add).accept(1));
        assertThrows(IOException.class, () -> IOFunctions.thenIOConsumer(failing, seen::add).accept(1));
        // An empty seen shows that no step after a failure ran.
        assertEquals(0, seen.size());
    }
}
