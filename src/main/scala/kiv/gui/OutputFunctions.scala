package kiv.gui

import kiv.communication.{InputValidator, InstResultValidator, InstlistValidator, StringInputValidator, SubstlistValidator}
import kiv.expr.{Expr, Xov}
import kiv.graph.DevGraphUpdate
import kiv.instantiation.{Instlist, Substlist}
import kiv.kivstate.Devinfo
import kiv.printer.Prettyprint
import kiv.printer.Prettyprint.lformat
import kiv.proof.Seq
import kiv.rule.{Fmapos, InstResult}
import kiv.signature.Currentsig
import kiv.util.{Basicfuns, Parsererror}

/**
 * Choices and inputs of the commands: buttons, lists to select from, names, substitutions. The
 * positions returned for the chosen entries are counted from 1 (the first entry is 1). Every
 * dialog fails if the user cancels it.
 */
object OutputFunctions {

  /**
   * Lets the user press one of the buttons: its position (from 1) and its text.
   */
  def print_buttonlist(title: String, label: String, buttons: List[String]): (Int, String) = {
    if (buttons.isEmpty) Basicfuns.fail()
    val ((item, pos), _) = DialogFct.one_choice(buttons, label, title, List("OK", "Cancel"))
    val no = if (0 <= pos && pos < buttons.length) pos + 1 else buttons.indexOf(item) + 1
    if (no <= 0) Basicfuns.fail()
    (no, buttons(no - 1))
  }

  /**
   * Lets the user select some of the items: their positions (from 1) and texts, in the order of
   * the items.
   */
  def print_multichoice_list(title: String, items: List[String]): (List[Int], List[String]) = {
    if (items.isEmpty) (Nil, Nil)
    else {
      val (chosen, _) = DialogFct.more_choices(items, title, title, List("OK", "Cancel"), Nil)
      val nos = chosen.map { case (item, pos) =>
        if (0 <= pos && pos < items.length) pos + 1 else items.indexOf(item) + 1 }.filter(_ > 0).distinct.sorted
      (nos, nos.map(n => items(n - 1)))
    }
  }

  /** Lets the user select some of the names (as print_multichoice_list). */
  def read_names(label: String, names: List[String]): (List[Int], List[String]) =
    print_multichoice_list(label, names)

  /**
   * Lets the user select units (of the names) by clicking on them in the development graph; the
   * names selected.
   */
  def get_selections(label: String, names: List[String]): List[String] = {
    DialogFct.write_status(label)
    val selected = DialogFct.select_nodes(List("OK", "Cancel")).map(_.name)
    val bad = selected.filterNot(names.contains)
    if (bad.isEmpty) names.filter(selected.contains)
    else {
      DialogFct.write_status(lformat("~{~A~^, ~} cannot be selected here.", bad))
      get_selections(label, names)
    }
  }

  /** Lets the user select one unit (of the names) by clicking on it in the development graph. */
  def get_one_selection(label: String, names: List[String]): String = {
    val sel = get_selections(label, names)
    if (sel.length == 1) sel.head
    else {
      DialogFct.write_status("Please select exactly one unit.")
      get_one_selection(label, names)
    }
  }

  /** Reads a name that is not empty and not one of the existing names. */
  def read_new_name(title: String, label: String, existing: List[String]): String =
    read_new_name_check(title, label, existing, (name: String, ex: List[String]) =>
      if (ex.contains(name)) Some(lformat("The name ~A already exists.", name)) else None)

  /**
   * Reads a new name: not empty and accepted by check (None: the name is legal; Some(reason) if
   * not; check gets the name and the existing names).
   */
  def read_new_name_check(title: String, label: String, existing: List[String],
                          check: (String, List[String]) => Option[String]): String =
    DialogFct.select_elem[String](title, label, Nil, new StringInputValidator {
      override def validate(input: String): (String, String) = {
        val name = input.trim
        if (name == "") throw new Parsererror(List("Please enter a name."))
        check(name, existing) match {
          case Some(reason) => throw new Parsererror(List(reason))
          case None => (name, "")
        }
      }
    }, true)

  /**
   * Writes the current (project) directory to the status line; after commands on the project
   * level.
   */
  def write_projectdir(): Unit =
    DialogFct.write_status(lformat("Project directory: ~A", kiv.fileio.file.pwd()))

  /** Updates the development graph of the project shown and writes the project directory. */
  def write_projectdir_plus(devinfo: Devinfo): Unit = {
    DevGraphUpdate.update_devgraph(devinfo.projectname, devinfo.devinfodvg)
    write_projectdir()
  }

  /** The formulas as texts for buttons (one line each, truncated). */
  def format_fmas(fmas: List[Expr]): List[String] =
    fmas.map(fma => Prettyprint.xpp_truncated(fma, 0, 3, true))

  /**
   * Lets the user choose one of the pairs of formula positions (shown with their formulas) for
   * the rule named rulename.
   */
  def read_execute_fmas(rulename: String, seq: Seq, posses: List[(Fmapos, Fmapos)]): (Fmapos, Fmapos) = {
    def fma_at(pos: Fmapos): Expr =
      if (pos.theloc.leftlocp) seq.ant(pos.thepos - 1) else seq.suc(pos.thepos - 1)
    val buttons = posses.map { case (p1, p2) =>
      lformat("~A  and  ~A", Prettyprint.xpp_truncated(fma_at(p1), 0, 2, true), Prettyprint.xpp_truncated(fma_at(p2), 0, 2, true)) }
    val (no, _) = print_buttonlist(rulename, lformat("Apply ~A on which formulas?", rulename), buttons)
    posses(no - 1)
  }

  /* ------------------------------------------------------------------------------------------ */
  /* substitutions                                                                              */
  /* ------------------------------------------------------------------------------------------ */

  private val discard_button = "OK and discard"

  private def read_choice[T: scala.reflect.ClassTag](title: String, label: Option[T] => String,
                                                     items: List[(String, T)], validator: InputValidator[T],
                                                     buttons: List[String]): (T, String) =
    DialogFct.choose[T](title, label, items, validator, buttons, false)

  /**
   * Lets the user enter a substitution for vars (the choices are the printed substs). The terms
   * are read with the free variables fvars in the signature csig; optframes restricts the frame
   * variables (see SubstlistValidator).
   */
  def print_match_input(title: String, header: String, choices: List[String], substs: List[Substlist],
                        vars: List[Xov], fvars: List[Xov], csig: Currentsig,
                        optframes: Option[(List[Xov], List[Xov])] = None): Substlist =
    read_choice[Substlist](title, _ => header, choices.zip(substs),
                           new SubstlistValidator(vars, fvars, csig, optframes), List("OK"))._1

  /**
   * Like print_match_input, but the user may also choose to discard the formula (true); the
   * header depends on the selected substitution.
   */
  def print_match_input_opt(title: String, header: Option[Substlist] => String, choices: List[String],
                            substs: List[Substlist], vars: List[Xov], fvars: List[Xov],
                            csig: Currentsig): (Substlist, Boolean) = {
    val (res, button) = read_choice[Substlist](title, header, choices.zip(substs),
                                               new SubstlistValidator(vars, fvars, csig), List("OK", discard_button))
    (res, button == discard_button)
  }

  /** Like print_match_input for instances (type variables may be instantiated too). */
  def print_instmatch_input(title: String, header: String, choices: List[String], insts: List[Instlist],
                            vars: List[Xov], fvars: List[Xov], csig: Currentsig): Instlist =
    read_choice[Instlist](title, _ => header, choices.zip(insts),
                          new InstlistValidator(vars, fvars, csig), List("OK"))._1

  /** Like print_instmatch_input for instance results; origlhs is instantiated with the input. */
  def print_instres_input(title: String, header: String, choices: List[String], insts: List[InstResult],
                          vars: List[Xov], fvars: List[Xov], origlhs: Expr, csig: Currentsig): InstResult =
    read_choice[InstResult](title, _ => header, choices.zip(insts),
                            new InstResultValidator(vars, fvars, origlhs, csig), List("OK"))._1

  /** Like print_match_input_opt for instances (type variables may be instantiated too). */
  def print_instmatch_input_opt(title: String, header: Option[Instlist] => String, choices: List[String],
                                insts: List[Instlist], vars: List[Xov], fvars: List[Xov], csig: Currentsig,
                                show_discard_button: Boolean): (Instlist, Boolean) = {
    val buttons = if (show_discard_button) List("OK", discard_button) else List("OK")
    val (res, button) = read_choice[Instlist](title, header, choices.zip(insts),
                                              new InstlistValidator(vars, fvars, csig), buttons)
    (res, button == discard_button)
  }
}
