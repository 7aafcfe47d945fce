package kiv.util

abstract class KIVError(cause : Throwable = null) extends RuntimeException(cause: Throwable)
{
  val errorstringlist:List[String] = Nil
  /**
   * Reads the case-class name through Product, so a subclass that is not a case class must
   * override this, as the objects below do.
   */
  def typeOfError : String = this.asInstanceOf[Product].productPrefix
  override def toString() : String =
  {
    val stacktracestring : String = stackTraceToString(getStackTrace)
    val causeString = causeToString(cause)
    // Produces the type name, the message list, the frames of this error, then the cause chain
    // from causeToString.
    typeOfError + ": " + errorstringlist + "\nStacktrace:\n" + stacktracestring + causeString
  }

  private def causeToString(cause : Throwable): String = {
    if (cause == null) ""
    else if (cause.isInstanceOf[KIVError]) "\ncaused by:\n\n" + cause.toString
    else {
      val stacktracestring: String = stackTraceToString(cause.getStackTrace)
      "\ncaused by:\n\n" + cause.toString + "\nStacktrace:\n" + stacktracestring + causeToString(cause.getCause)
    }
  }

  private def stackTraceToString(stackTrace : Array[StackTraceElement]): String =
  {
    val ignore_org_packages = true
    var stacktracestring : String = ""
    for(ste <- stackTrace)
    {
      // Since the flag is fixed to true, every frame whose class name starts with "org." is
      // dropped.
      if(!(ignore_org_packages && ste.getClassName().startsWith("org.")))
      {
        // Each frame becomes an indented line such as "  run (Main.scala:12)".
        val ste_string = ste.getMethodName + " (" + ste.getFileName + ":" + ste.getLineNumber + ")"
        stacktracestring = stacktracestring + "  " + ste_string + "\n"
      }
    }

    stacktracestring
  }

}

case class Ioerror(override val errorstringlist: List[String], val cause : Throwable = null) extends KIVError(cause)

case class Cancelerror(override val errorstringlist: List[String], val cause : Throwable = null) extends KIVError(cause)

case class Fileerror(override val errorstringlist: List[String], val cause : Throwable = null) extends KIVError(cause)

case class Usererror(override val errorstringlist: List[String] = List(""), val cause : Throwable = null) extends KIVError(cause)

object Usererror
{
  def apply(s : String) = new Usererror(List(s))
  def apply(s : String, e : Exception) = new Usererror(List(s), e)
  /**
   * The two-string form makes a two-element message list with no cause.
   */
  def apply(s1 : String, s2 : String) = new Usererror(List(s1, s2))
}

case class Javaerror(override val errorstringlist: List[String], val cause : Throwable = null) extends KIVError(cause: Throwable)

object Stoperror extends KIVError
{
  override def typeOfError : String = "Stoperror"
  /**
   * An empty trace leaves the Stacktrace section of toString blank.
   */
  override def getStackTrace() = Array[StackTraceElement]()
}

case class Brancherror() extends KIVError

object Exiterror extends KIVError
{
  override def typeOfError : String = "Exiterror"
  override def getStackTrace() = Array[StackTraceElement]()
}

object Failure extends KIVError
{
  /**
   * Prints only the bare name, with no message list, stack trace or cause.
   */
  override def toString() = "Failure"
  override def typeOfError : String = "Failure"
  override def getStackTrace() = Array[StackTraceElement]()
}

object SimpOverflow extends KIVError
{
  override def toString() = "SimpOverflow"
  override def typeOfError : String = "SimpOverflow"
  override def getStackTrace() = Array[StackTraceElement]()
}
