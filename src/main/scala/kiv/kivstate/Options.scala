/*
 * Holds a unit's boolean options as a list of named flags and answers each question by looking up
 * the flag by its display string. The companion object supplies those strings, the known options
 * with their defaults, and the conversion from a list of names. A lookup falls back to the default
 * list when the name is absent, so an Options built from a partial list still answers every
 * accessor. Setting an option returns a new Options and leaves the original list as it was.
 */
package kiv.kivstate

import kiv.util.KivType

/**
 * The options of a unit (shown in the option dialog, stored as names in the config files).
 * Every accessor looks up its option by name; an option that is missing from the list has its
 * default value.
 */
case class Options(theoptions: List[Booloption]) extends KivType {

  /**
   * If the list holds duplicates, the first entry with this name wins. For an absent name the
   * default from default_optionlist is used, and a name unknown there yields false.
   */
  def get_option(name: String): Boolean =
    theoptions.find(_.optionname == name) match {
      case Some(opt) => opt.thebooloption
      case None => Options.default_value(name)
    }

  /** Sets the option with this name (adding it when missing). */
  def set_option(name: String, value: Boolean): Options =
    // When the name is present, every entry with it is updated in place and list order is kept.
    // Otherwise the new entry goes at the end, so a later get_option finds it.
    if (theoptions.exists(_.optionname == name))
      Options(theoptions.map(x => if (x.optionname == name) x.copy(thebooloption = value) else x))
    else Options(theoptions :+ Booloption(name, value))

  /**
   * Each accessor below is a plain get_option with the matching name from the companion object, so
   * an option missing from theoptions reports its default.
   */
  def usebasicrulesp: Boolean = get_option(Options.usebasicrules_name)
  def usenormalrulesp: Boolean = get_option(Options.usenormalrules_name)
  def keepoldversionp: Boolean = get_option(Options.keepoldversion_name)
  def dontrecycletreewindowp: Boolean = get_option(Options.dontrecycletreewindow_name)
  /**
   * This is the only named setter; other options change through set_option directly.
   */
  def set_dontrecycletreewindowp(value: Boolean): Options = set_option(Options.dontrecycletreewindow_name, value)
  def useonlyprovedlocalsp: Boolean = get_option(Options.useonlyprovedlocals_name)
  def singleuser(): Boolean = get_option(Options.singleuser_name)
  def returnpartialmatchesp: Boolean = get_option(Options.returnpartialmatches_name)
  def useheapasgp: Boolean = get_option(Options.useheapasg_name)
  def prettyprintformulasononelinep: Boolean = get_option(Options.prettyprintformulasononeline_name)
  def loghistoryfortheoremsp: Boolean = get_option(Options.loghistoryfortheorems_name)
  def contextshowallrulesp: Boolean = get_option(Options.contextshowallrules_name)
  def contextnotlrulesp: Boolean = get_option(Options.contextnotlrules_name)
  def contextdontaddshowinfocommandp: Boolean = get_option(Options.contextdontaddshowinfocommand_name)
  def contextaskp: Boolean = get_option(Options.contextask_name)
  def contextaddabbrevcommandp: Boolean = get_option(Options.contextaddabbrevcommand_name)
  def alwaysshowrgi: Boolean = get_option(Options.alwaysshowrgi_name)
  def allowonlyprovedlemmasp: Boolean = get_option(Options.allowonlyprovedlemmas_name)
  def acceptunknownfeaturesp: Boolean = get_option(Options.acceptunknownfeatures_name)
  def addSkipEevenWhenNoElse: Boolean = get_option(Options.addskipevenwhennoelse_name)
}

/**
 * options_from_names matches these strings exactly, so a config entry whose text differs from
 * every name here is ignored.
 */
object Options {
  val usebasicrules_name = "Proof: Use only basic rules"
  val usenormalrules_name = "Proof: Use normal rules"
  val allowonlyprovedlemmas_name = "Proof: Allow only proved theorems as lemmas"
  val returnpartialmatches_name = "Proof: Return partial matches"
  val keepoldversion_name = "Files: Keep old versions of proofs"
  val dontrecycletreewindow_name = "Proof tree: Don't recycle tree windows"
  val useonlyprovedlocals_name = "Simplifier: Use only proved local rules"
  val singleuser_name = "Single User: Ignore all locks"
  val useheapasg_name = "Programs: Use heap assignments"
  val addskipevenwhennoelse_name = "Programs: Add skip even when no else"
  val prettyprintformulasononeline_name = "Print: One line per formula in sequents"
  val alwaysshowrgi_name = "Print: Always show rely, guarantee and invariant"
  val loghistoryfortheorems_name = "Theorems: Log history of theorems"
  val acceptunknownfeatures_name = "Theorems: Accept unknown features"
  val contextshowallrules_name = "Context: Show all rules"
  val contextnotlrules_name = "Context: No temporal logic rules"
  val contextdontaddshowinfocommand_name = "Context: Don't add show info command"
  val contextask_name = "Context: Ask before applying"
  val contextaddabbrevcommand_name = "Context: Add abbreviation command"

  /** All options with their default values, in the order the option dialog shows them. */
  val default_optionlist: List[Booloption] = List(
    Booloption(usenormalrules_name, true),
    Booloption(usebasicrules_name, false),
    Booloption(allowonlyprovedlemmas_name, false),
    Booloption(returnpartialmatches_name, false),
    Booloption(keepoldversion_name, false),
    Booloption(dontrecycletreewindow_name, false),
    Booloption(useonlyprovedlocals_name, false),
    Booloption(singleuser_name, false),
    Booloption(useheapasg_name, false),
    Booloption(addskipevenwhennoelse_name, false),
    Booloption(prettyprintformulasononeline_name, false),
    Booloption(alwaysshowrgi_name, false),
    Booloption(loghistoryfortheorems_name, false),
    Booloption(acceptunknownfeatures_name, false),
    Booloption(contextshowallrules_name, false),
    Booloption(contextnotlrules_name, false),
    Booloption(contextdontaddshowinfocommand_name, false),
    Booloption(contextask_name, false),
    Booloption(contextaddabbrevcommand_name, false))

  /**
   * Holds every known option explicitly, so get_option on it never needs the default fallback.
   */
  val default_options: Options = Options(default_optionlist)

  /**
   * For example, usenormalrules_name gives true and usebasicrules_name gives false. A name not in
   * the list also gives false, because exists on None is false.
   */
  def default_value(name: String): Boolean =
    default_optionlist.find(_.optionname == name).exists(_.thebooloption)

  /** The options a user who is not an expert may change. */
  val nonexpert_optionnames: List[String] = List(
    usenormalrules_name, keepoldversion_name, dontrecycletreewindow_name, singleuser_name,
    prettyprintformulasononeline_name, alwaysshowrgi_name, contextask_name)

  /** Options with exactly the named boolean options on (the way config files record them). */
  def options_from_names(names: List[String]): Options =
    // Keeps the default list's order and set of options and ignores names it does not know. Every
    // option left unnamed is off, even usenormalrules, whose default is true. So
    // options_from_names(List(keepoldversion_name)) turns on only keepoldversionp and makes
    // usenormalrulesp false.
    Options(default_optionlist.map(x => x.copy(thebooloption = names.contains(x.optionname))))
}
