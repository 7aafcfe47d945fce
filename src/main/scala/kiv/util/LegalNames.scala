package kiv.util

/**
 * Checks for the names of new lemmas, specifications and modules. A check gives None for a legal
 * name and otherwise the reason why the name cannot be used.
 */
object LegalNames {

  /** A character that may occur in a name. */
  private def legal_namechar(c : Char) : Boolean =
    c < 128 && (c.isLetterOrDigit || c == '-' || c == '_')

  /**
   * A legal new name: not empty, starting with a letter, made of letters, digits, '-' and '_',
   * and not among the existing names.
   */
  def check_name(name : String, existing_names : List[String]) : Option[String] =
    if (name.isEmpty) Some("The name is empty.")
    else if (!(name.head < 128 && name.head.isLetter)) Some("The name " + name + " does not start with a letter.")
    else if (!name.forall(legal_namechar))
      Some("The name " + name + " contains characters other than letters, digits, - and _.")
    else if (existing_names.contains(name)) Some("The name " + name + " already exists.")
    else None

  /**
   * A legal name for a new specification. Specifications get directories of their own, so a name
   * that differs from an existing one only in upper and lower case is not allowed either (the
   * existing names are compared in lower case).
   */
  def check_specname(name : String, existing_names : List[String]) : Option[String] =
    check_name(name, Nil) match {
      case None =>
        if (existing_names.exists(_.toLowerCase == name.toLowerCase))
          Some("A specification named " + name + " already exists.")
        else None
      case error => error
    }
}
