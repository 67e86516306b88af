// Stand-in for a library internal that the app names under a short generated name; only branches
// that nothing in this project reaches use it, so it holds just the members those lines touch.
package schedule;

import backend.Registry;
import runtime.Planner;
import storage.Store;
import sync.Guard;

import java.util.concurrent.Executor;

public class Dispatcher {
    public Dispatcher(Executor executor, Registry registry, Planner planner, Store store, Guard guard) {
    }
}
