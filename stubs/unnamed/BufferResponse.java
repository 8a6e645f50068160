// Stand-in for library internals, only what callers use.
package unnamed;

public class BufferResponse {}
