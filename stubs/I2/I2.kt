// Compile stand-in for another library's obfuscated internals (package I2); only the members that the built files use.
package I2

import java.util.concurrent.ExecutorService

class b_2(executor: ExecutorService, handler: M2.G_2)
