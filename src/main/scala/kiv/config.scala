package kiv

import java.io.File

/**
 * Global configuration variables for the KIV system.
 */
object config {

  /**
   * Convenience methods for reading environment variables.
   */
  object environment {
    val KIVHOME = "KIVHOME"
    val KIV_LIBZ3JAVA_PATH = "KIV_LIBZ3JAVA_PATH"
    val KIV_LIBCVC4JAVA_PATH = "KIV_LIBCVC4JAVA_PATH"
    
    /**
     * Returns an environment variable.
     * @param envvar Name of environment variable.
     * @return The value of the variable, None if not set or empty.
     */
    def apply(envvar: String) : Option[String] = {
      // A variable set to the empty string is treated the same as an unset one.
      val value = System.getenv(envvar)
      value match {
        case null => None
        case "" => None
        case _ => Some(value)
      }
    }
    
    /**
     * Returns the path stored in an environment variable.
     * @param envvar Name of environment variable.
     * @return The value of the variable, None if not set or invalid path.
     */
    def getPath(envvar: String) : Option[File] = {
      val pathOption: Option[String] = environment(envvar)
      pathOption match {
        case Some(s) => {
          val file = new File(s)
          // A path that names a directory or a missing file yields None, as if the variable were
          // unset.
          if (!file.exists() || !file.isFile()) None
          else Some(file.getAbsoluteFile())
        }
        case None => None
      }
    }
    
    /**
     * Returns a binary by looking up the PATH environment variable.
     * @param binaryName Binary name/path.
     * @return The binary path, None if not found.
     */
    def getPathFromPATH(binaryName: String) : Option[File] = {
      val path = System.getenv("PATH")
      // Entries are checked in PATH order, so the first directory that holds the binary wins.
      val paths = path.split(File.pathSeparatorChar).toList.map(x => new File(x, binaryName))
      paths.find(_.exists())
    }
    
    /**
     * Returns a library by looking in the java.library.path (or /usr/lib if that is not set).
     * @param libraryName Library name/path.
     * @return The library path, None if not found.
     */
    def getPathFromLib(libraryName: String) : Option[File] = {
      // Each entry of the property value is tried in order as the parent directory. /usr/lib is
      // used only when the property is not set at all.
      var libraryPath = System.getProperty("java.library.path")
      if (libraryPath == null)
        libraryPath = "/usr/lib"
      val paths = libraryPath.split(File.pathSeparatorChar).toList.map(x => new File(x, libraryName))
      paths.find(_.exists())
    }
    
    /**
     * Returns a binary either by looking up the specified environment variable, or by
     * looking up the binary through the PATH variable.
     * @param envvar Name of environment variable.
     * @param binaryName Name/path of binary.
     * @return Binary path, None if environment variable not set and binary not on Path.
     */
    def getBinaryPath(envvar: String, binaryName: String) : Option[File] = {
      // The environment variable takes precedence. If it names no existing file, the lookup
      // silently falls back to PATH.
      val path = getPath(envvar)
      if (path == None)
        getPathFromPATH(binaryName)
      else
        path
    }
    
    /**
     * Returns a library either by looking up the specified environment variable, or by
     * looking up the library in the java.library.path.
     * @param envvar Name of environment variable.
     * @param libraryName Name/path of library.
     * @return Library path, None if environment variable not set and library not on library path.
     */
    def getLibraryPath(envvar: String, libraryName: String) : Option[File] = {
      val path = getPath(envvar)
      if (path == None)
        getPathFromLib(libraryName)
      else
        path
    }
  }

  /**
   * Evaluated once, when config is first accessed, so later changes to the environment are not
   * seen. mapLibraryName adds the platform's prefix and suffix, for example "libz3java.so" on
   * Linux or "z3java.dll" on Windows.
   */
  val LibZ3JavaPath : Option[File] = environment.getLibraryPath(environment.KIV_LIBZ3JAVA_PATH, System.mapLibraryName("z3java"))
  val LibCVC4JavaPath : Option[File] = environment.getLibraryPath(environment.KIV_LIBCVC4JAVA_PATH, System.mapLibraryName("cvc4jni"))
  
  object smt {
    /**
     * Specify whether to expand functional equalities for first-order constraints:
     * Instead of f = g, write forall x f(x) = g(x).
     */
    val expandFunctionEquality = true
  
    /**
     * Specify whether to convert non-free (co)datatypes to free ones when possible.
     */
    val nonfreeToFreeDatatypes = true
  
    /**
     * When converting from non-free to free datatypes, generate axiom clauses expressing
     * that constructor terms are never cut off in recursive function applications.
     */
    val generateConstructorCutAxioms = false
  
    /**
     * Specify whether to convert monadic functions to unconstrained arrays.
     */
    val monadicFunctionToUnconstrainedArray = true
  
    /**
     * Specify whether to convert predicate equalities "a = b" internally into formulas.
     */
    val equalityPredicateConversion = false
    
    /**
     * Test whether it is safe to let induction depend on invariants.
     */
    val inductivelyProvenCheck = false
    
    /**
     * nnc conversion with inequalities instead of > notation
     */
    var useNewNatConverter : Boolean = false
    
    /**
     * option to use Int typ instead of uninterpreted sort
     */
    var useIntVars : Boolean = false

    
    val arrayConverterTest = false

  }
  
  object kodkod {
    /**
     * Timeout in milliseconds for the SAT solver.
     */
    def SOLVER_TIMEOUT_MS = 10 * 1000
    /**
     * Starting scope for domains.
     */
    def MIN_SCOPE = 2
    /**
     * Maximal allowed scope for domains.
     */
    def MAX_SCOPE = 5
    /**
     * The maximal number of a certain numeral, if we can determine it.
     */
    def MAX_NUMINT = 64
    /**
     * The maximal number of loops executed at the highest scope found.
     */
    def LOOP_COUNT = 3
    /**
     * Switch debugging on/off.
     */
    var debug = true
    /**
     * Use non-free representation of transitive closure.
     */
    var nonfreeClosure = true
  }
  
}
