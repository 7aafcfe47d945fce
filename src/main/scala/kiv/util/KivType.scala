package kiv.util

/**
 * Common base of the data types of the system (expressions, specifications, proof trees,
 * commands, ...). Values are serializable, so they can be saved.
 */
trait KivType extends Serializable {

  /**
   * The name of the value's class without package and enclosing objects, e.g. "Ap" for an
   * application, "Laststep" for the object Laststep. Used in messages.
   */
  def simpleClassName : String = {
    val name = getClass.getName
    val local = name.substring(name.lastIndexOf('.') + 1)
    // Nested classes are named Outer$Inner, objects end in '$', anonymous classes in $1.
    val parts = local.split('$').filter(part => part.nonEmpty && !part.forall(_.isDigit))
    if (parts.isEmpty) local else parts.last
  }

  /** The printer's object for this value at position pos of container (default printing). */
  def prep(container : Any, pos : Int, pe : kiv.printer.Prepenv) : kiv.printer.Prepobj = pe.prep_generic(container, pos, this)
}
