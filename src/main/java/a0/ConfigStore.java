package a0;

/** Where the push client keeps its installation settings; TokenValidator holds one. */
public final class ConfigStore {
}
