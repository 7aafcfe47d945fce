package kiv.communication

import kiv.command.{Reusecompletecmdparam, Beginproofcmdparam, Applyrulecmdparam}
import kiv.expr.Expr
import kiv.heuristic.Heuinfo
import kiv.kivstate.Booloption
import kiv.proof.{Seq, Treepath}
import kiv.project.Unitname
import kiv.proofreuse.Nodeinfo
import kiv.spec.Theorem

/**
 * Interface to core KIV functionality. Any kind of user interface should implement this interface to support KIV.
 *
 */
trait KIVInterface {

  /*
   * Project menu commands
   */
  /**
   * Save project
   */
  def Save() : KIVInterface
  /**
   * Change the name of the current project
   */
  def changeProjectname(): KIVInterface
  /**
   * Import units from another project into the current project
   *
   * @param dir_sels Option containing the path to the other project and a list of
   *                 the names of units which should be imported. None imports all units.
   */
  def Import(dir_sels: Option[(String, List[String])]) : KIVInterface
  /**
   * Remake signature, retranslate axioms and theorems of all specifications
   */
  def AddUnits() : KIVInterface
  /**
   * Reprove all marked proofs in specifications and in modules
   * @param unitnames
   */
  def EnterProvedState(unitnames : List[Unitname]) : KIVInterface
  /**
   * Like every command in this trait, this returns a KIVInterface rather than Unit. The documented
   * commands call that value the new state, so callers should continue with the returned instance,
   * not the receiver.
   */
  def EnterProvedStateSpecification(): KIVInterface // marked specification: reprove marked proofs
  /**
   * Module form of EnterProvedState. It takes no unit list.
   */
  def EnterProvedStateModule(): KIVInterface // marked module: reprove marked proofs
  /**
   * Current-unit form of EnterProvedState. It takes no unit list.
   */
  def EnterProvedStateCurrent(): KIVInterface
  /**
   * Replay all marked proofs in specifications and modules
   * @param unitnames List of Unitnames
   */
  def EnterLockedState(unitnames : List[Unitname]) : KIVInterface
  /**
   * Specification form of EnterLockedState. It takes no unit list.
   */
  def EnterLockedStateSpecification(): KIVInterface
  /**
   * Module form of EnterLockedState. It takes no unit list.
   */
  def EnterLockedStateModule(): KIVInterface
  /**
   * Current-unit form of EnterLockedState. It takes no unit list.
   */
  def EnterLockedStateCurrent(): KIVInterface
  /**
   * Remove proved state of marked specifications and modules.
   * @param unitnames List of Unitnames
   */
  def LeaveProvedState(unitnames : List[Unitname]) : KIVInterface
  /**
   * Specification form of LeaveProvedState. It takes no unit list.
   */
  def LeaveProvedStateSpecification(): KIVInterface
  /**
   * Module form of LeaveProvedState. It takes no unit list.
   */
  def LeaveProvedStateModule(): KIVInterface
  /**
   * Current-unit form of LeaveProvedState. It takes no unit list.
   */
  def LeaveProvedStateCurrent(): KIVInterface
  /**
   * Select the given unit as next to process
   *
   * @param unitname Name of the unit to process
   */
  def WorkOnUnit(unitname: Option[Unitname]) : KIVInterface
  /**
    Select the marked unit as next to process (entry "work on (specification)")
  */
  def WorkOnSpecification(): KIVInterface
  /**
    Select the marked unit as next to process (entry "work on (module)")
  */
  def WorkOnModule(): KIVInterface
  /**
   * Print marked specification to LaTeX file
   */
  def PrintSpecification(): KIVInterface
  /**
   * Print marked module to LaTeX file
   */
  def PrintModule(): KIVInterface
  /**
   * Remove the locked state from the given units.
   *
   * @param unitnames List of units to unlock
   */
  def LeaveLockedState(unitnames : List[Unitname]) : KIVInterface
  /**
   * Remove the locked state from the marked specifications.
   */
  def LeaveLockedStateSpecification(): KIVInterface
  /**
   * Remove the locked state from the marked module.
   */
  def LeaveLockedStateModule(): KIVInterface
  /**
   * Remove the locked state from the marked unit: specification or module.
   */
  def LeaveLockedStateCurrent(): KIVInterface
  /**
   * Checks all libraries: remakes signature and makes all axioms, theorems of
   * the specifications present therein executable (i.e. translate them internally
   * to get rid of the abbreviations) and check the definedness conditions of the data type specifications.
   */
  def checkLibraries(): KIVInterface
  /**
   * Check all specifications: executable axioms and theorems and definedness
   * check.
   */
  def checkSpecifications(): KIVInterface
  /**
   * Exit the KIV system gracefully.
   */
  def ExitKIV(): KIVInterface
  /**
    Make LaTeX file with all specifications and declarations. Specifications of
    the current project which are not installed are appended.
  */
  def latexPrintSpecifications(): KIVInterface
  /**
   * Print the definitions of all modules of the current project which are installed to a
   *latex file. Modules which are not installed are appended.
   */
  def latexPrintModules(): KIVInterface
  /**
   * List of all data types (with number of constructors), functions (with number
   * of cases), procedures (with number of guarded commands), axioms, theorems (with
   * proof status), open proof obligations and abbreviations and definitions of all
   * specifications in the current project.
   */
  def latexPrintShortLemmaInfos(): KIVInterface
  /**
   * A separate member from PrintSymbolTable, so the two can be implemented differently.
   */
  def latexPrintSymbolTable(): KIVInterface
  /**
   * Show summary statistics for all proofs of the current project.
   */
  def viewProjectStatistics() : KIVInterface
  /**
   * Show the marked specification
   */
  def viewStatistic() : KIVInterface
  /**
   * Show the proofs and their statistics of all specifications and of all
   * modules in the current project.
   */
  def viewSpecifications() : KIVInterface
  /**
   * Show for the marked specification the used data types, abbreviations, axioms
   * and theorems and the proof status of the latter.
   */
  def viewSpecification() : KIVInterface
  /**
   * List all theorems of the marked spec together with their type, the theorem
   * base they are stored in and the upper tag whether they are enabled.
   */
  def viewSpecTheorems() : KIVInterface
  /**
    List all SMT-markedtheorems of the marked spec together with their enabled state.
  */
  def viewSMTTheorems() : KIVInterface
  /**
    List all theorem properties of the marked theorem in the current specification, i.e.
    its termination order and its SMT and obligation info fields.
  */
  def viewSpecInfos() : KIVInterface
  /**
    List all theorem properties of the marked theorems in the current specification, except for
    the SMT-marked theorems.
  */
  def viewSMTInfos() : KIVInterface
  /**
    Show operator hierarchy of marked specification.
  */
  def viewOpHierarchy() : KIVInterface
  /**
   * Show the used and the used by specifications and the built on modules of the
   * marked module.
   */
  def viewModules(): KIVInterface
  /**
   * List the theorems in the current theorem bases of the current marked unit
   * with name, number and (original) theorem base of origin and rewrite dummy
   * information
   */
  def viewTheoremBases(): KIVInterface
  /**
   * List the units in the current project together with the information whether
   * they are used and have been proved.
   */
  def viewEverythingProved(): KIVInterface
  /**
    Edit marked unit
  */
  def editUnit(unit: Unitname) : KIVInterface
  /**
    Edit marked unit (entry "edit specification")
  */
  def EditSpecification(): KIVInterface
  /**
   Edit current unit
 */
  def EditThisSpecification(): KIVInterface
  /**
   * Edit the marked module (in an editor).
   */
  def editModule(): KIVInterface
  /**
    Change the name of the marked unit
  */
  def renameUnit(unit: Unitname, newName: Option[String]) : KIVInterface
  /**
   * Change the name of the marked specification
   */
  def renameSpecification(): KIVInterface
  /**
   * Change the name of the marked module
   */
  def renameModule(): KIVInterface
  /**
   * Change the name of the project
   */
  def renameEntireLibrary() : KIVInterface
  /**
    Change the name of the marked library
  */
  def renameLibrary(units: List[Unitname]) : KIVInterface
  /**
    Delete marked unit
  */
  def DeleteUnit(unitname: Unitname) : KIVInterface
  /**
   * Delete the marked specifications.
   */
  def DeleteSpecifications(unitnames : List[Unitname]) : KIVInterface
  /**
   * Delete the marked module.
   */
  def DeleteModule(): KIVInterface
  /**
   * add a specification with the given unitname. If the unitname is already present, only allow to modify it.
   */
  def specificationPrint(uname : Unitname) : KIVInterface
  /**
    Add a previously created marked specification
   */
  def specificationAdd(): KIVInterface
  /**
   * Create a new module.
   */
  def moduleCreate(): KIVInterface
  /**
   * Print the given module.
   */
  def modulePrint(uname : Unitname) : KIVInterface
  /**
   * Takes no unit, unlike modulePrint, which is given a Unitname.
   */
  def moduleAdd(): KIVInterface
  /**
   * Counterpart of unmakeLibrary. Neither takes a unit argument.
   */
  def makeLibrary() : KIVInterface
  /**
   * Take the marked library back into the ordinary project.
   */
  def unmakeLibrary() : KIVInterface
  /**
   * A separate member from UnlockProofdir. One does not stand in for the other.
   */
  def unlockProjectDir() : KIVInterface
  /**
   * Plural, no-argument form. CloseUnit takes the unit explicitly.
   */
  def CloseUnits() : KIVInterface
  /**
    Close the given unit.
    @see #CloseProof(Boolean)
  */
  def CloseUnit(name: Unitname) : KIVInterface
  /**
   * Save the marked unit (spec or module).
   */
  def SaveUnit() : KIVInterface
  /**
   * Close the current unit.
   */
  def CloseCurrentUnit() : KIVInterface
  /**
   * Close the current proof.
   */
  def CloseProof(interactive: Boolean) : KIVInterface
  /**
   * Close this unit
   */
  def CloseThisUnit() : KIVInterface
  /**
   * Open the given unit
   */
  def LoadUnit() : KIVInterface
  def ReloadConfig() : KIVInterface
  def ReloadPatterns() : KIVInterface
  /**
   * A separate member from unlockProjectDir.
   */
  def UnlockProofdir() : KIVInterface

  /**
   * Update the list of theorems with theorems that have been added in the meantime.
   */
  def LoadNewTheorems() : KIVInterface
  /**
   * Read in all theorem files which have not been read in so far.
   */
  def LoadTheorems() : KIVInterface
  /**
   * The unit is optional, the same shape WorkOnUnit uses. None is a valid argument here.
   */
  def EditSequentsFile(unitname: Option[Unitname]) : KIVInterface
  /**
   * Takes no unit, unlike EditSequentsFile, so the target is not chosen through this signature.
   */
  def OverwriteSequentsFile() : KIVInterface

  /**
   * Delete the selected theorems in the theorem base with the given names.
   * @param names List of theorem names
   */
  def DeleteTheorems(names : Option[List[String]]) : KIVInterface
  /**
   * Single-name counterpart of DeleteTheorems. It takes a plain String, so there is no None case
   * and no dialog form in the signature.
   */
  def DeleteTheorem(name : String) : KIVInterface

  /**
    Copy theorem with the given name
  */
  def CopyTheorem(name : Option[String]) : KIVInterface
  /**
   * Delete the proof for a given theorem.
   * @param theoremname String Name of the theorem for which the proof should be deleted
   */
  def deleteProof(theoremname: String) : KIVInterface
  /**
   * Clean up proof for the theorem with the given name.
   *
   * @param theoremname Name of the theorem
   * @param interactive If this flag is set, a dialog is opened which lets the user pick which branches of the proof
   *                     should be cleaned.
   */
  def invalidateProof(theoremname: String, interactive: Boolean) : KIVInterface

  /**
   * Open dialog which lets the user pick which proofs to invalidate. All irrelevant parts of the selected proofs
   * are deleted.
   */
  def DeleteSomeProofs() : KIVInterface
  /**
    Open dialog which lets the user pick which proofs to invalidate. It shows a dialog
    to ask and afterwards deletes the old proofs.
  */
  def InvalidateSomeProofs() : KIVInterface

  /**
    Begin again proof of the given theorem, considering reuse of the old proof.
  */
  def BeginProof(lemname: String): KIVInterface
  /**
   * Three Booleans in a row are easy to swap unnoticed because they share a type. Pass them by
   * name at call sites, e.g. loadp = true, discardoldp = false, heuristicsoffp = false.
   */
  def BeginProofExt(lemname: String, loadp : Boolean, discardoldp: Boolean, heuristicsoffp : Boolean) : KIVInterface
  /**
   * No-argument form of BeginProof and BeginProofExt. The theorem is not passed in.
   */
  def BeginProofAsk() : KIVInterface
  /**
    Prove (first or again) the systems in some chosen spec with the installed heuristic info.
    Open a dialog to choose systems which are not proved to be proved.
    The parameter stores the settings for reusing and considering theorem features.
    @see #ProveSomeState(Reusecompletecmdparam)
  */
  def BeginSomeProofs(param : Option[Reusecompletecmdparam]) : KIVInterface
  /**
    Prove (first or again) the systems in some chosen spec with the installed heuristic info.
    The parameter stores the settings for reusing and considering theorem features.
  */
  def ProveSomeState(param : Reusecompletecmdparam): KIVInterface
  def ReproveSome() : KIVInterface

  /**
    Reprove proofs in some chosen spec (Keep settings, i.e. assertions, labels)
    First choose whether to prove via an induction scheme.
    Using reuse should be unnessecary in general, but who knows ...
    The parameter stores the settings for reusing and considering theorem features.
  */
  def ReplaySomeProofs(arg : Option[Reusecompletecmdparam]) : KIVInterface
  /**
    Reuse proofs of some chosen spec (Keep settings, i.e. assertions, labels)
    Open a dialog to choose systems which are not proved to be proved.
  */
  def NewReplaySomeProofs(arg : Option[List[String]]) : KIVInterface
  /**
    Delete proofs of some chosen spec
    Open a dialog to choose systems which are not proved to be proved.
  */
  def NewDeleteSomeProofs(arg : Option[List[String]]) : KIVInterface
  /**
    Invalidate proofs of some chosen spec
    Open a dialog to choose systems which are not proved to be proved.
  */
  def NewInvalidateSomeProofs(arg : Option[List[String]]) : KIVInterface
  /**
    Fix the whole project - removing invalid rules.
    Invalidates all proofs which cannot be reused.
    If the iterate flag is set, iterates until a fixpoint is reached.
  */
  def FixProject(): KIVInterface
  /**
    Replay project from systems in some chosen spec
    If the on-invalids flag is set, only invalid proofs are replayed.
  */
  def ReplayProject(justinvalids : Boolean): KIVInterface
  /**
    Replay all systems in some chosen spec
    First choose whether to replay or to fix the project.
    If the on-invalids flag is set, only invalid proofs are replayed.
    @see #ReplayProject(Boolean)
    @see #FixProject
  */
  def ReplayAllProofs(justinvalids : Boolean, replayprojectp : Boolean) : KIVInterface

  /**
    Reuse proofs of some chos en spec (Keep settings, i.e. assertions, labels)
    The parameter stores the settings for reusing and considering theorem features.
  */
  def ReplaySomeState(arg : Reusecompletecmdparam) : KIVInterface
  /**
    Continue proving on some chosen spec, the module has to be installed.
    If this is a valid proof, first determine the open point via a proofcheck.
    @see #ContinueProofAsk
  */
  def ContinueProof(theoremname: String) : KIVInterface
  /**
    Same as ContinueProof, but open a dialog to choose the proof on-the-fly.
    The parameter stores the settings for reusing and considering theorem features.
    @see #ContinueProof(String)
  */
  def ContinueProofAsk() : KIVInterface
  /**
   * Same as above, but with argument, specifying the proof name. Adds new arguments to the rewrite rules table if
   * order pairs are found.
   * @param param Parameters of the proof, such as proof name, preproof flag, etc.
   */
  def ContinueProofArg(param : Beginproofcmdparam) : KIVInterface
  /**
    Load the marked proof (also works for invalid proofs)
  */
  def LoadProof(theoremname: Option[String]) : KIVInterface

  /**
   * Optional theorem name, the same shape as LoadProof. None is a valid argument.
   */
  def Reprove(theoremname: Option[String]) : KIVInterface
  /**
   * The proof name is optional, so None must be handled by the implementation.
   */
  def ExportProof(name : Option[String]) : KIVInterface
  /**
   * Dialog counterpart of setOptions. It takes no option list.
   */
  def showOptionsDialog() : KIVInterface

  /**
   * Options are passed as Booloption values, not as strings. Only the listed options are covered
   * by one call.
   */
  def setOptions(names : List[Booloption]) : KIVInterface

  /**
   * Backtrack the proof.
   */
  def Backtrack() : KIVInterface

  /**
   * Add simplifier rules to the current simplifier set. Set may contain only rules, or rewrite rules.
   * If the parameter is present, it contains a list of rule names, otherwise a dialog is opened to pick rules
   * from the complete list of rules in the system.
   * @param names Optional list of rule names.
   */
  def AddSimplifierRules(names : Option[List[String]]) : KIVInterface
  /**
   * Delete the given simplifier rules or, if none is given, open a dialog to pick the rules.
   * @param names Optional list of names of simplifier rules.
   */
  def DeleteSimplifierRules(names : Option[List[String]]) : KIVInterface
  /**
    Add further simplifier rules from some propositinal and matching rules.
    First choose the source.
  */
  def AddLocalSimplifierRules(names : Option[List[String]]) : KIVInterface
  /**
   * Option[List] keeps None distinct from Some(Nil). Implementations must not merge the two,
   * because the documented sibling DeleteSimplifierRules uses None to mean "open a dialog".
   */
  def DeleteLocalSimplifierRules(names : Option[List[String]]) : KIVInterface

  /**
    Add further simplifier rules from some propositinal and matching rules.
    First choose the source.
  */
  def AddBothSimplifierRules(names : Option[List[String]]) : KIVInterface
  /**
   * Same Option shape as AddBothSimplifierRules. None and Some(Nil) are different values and must
   * be handled separately.
   */
  def DeleteBothSimplifierRules(names : Option[List[String]]) : KIVInterface

  /**
   * Add forward rules from the given list, if no list is given a dialog is opened.
   * @param names Option containing a list of rule names
   */
  def AddForwardRules(names : Option[List[String]]) : KIVInterface
  /**
   * Delete the given forward rules, if no list is given a dialog is opened to choose the rules to delete.
   * @param names Option containing a list of rule names
   */
  def DeleteForwardRules(names : Option[List[String]]) : KIVInterface
  /**
   * Same Option[List] shape as AddForwardRules, whose contract is that None opens a picking
   * dialog.
   */
  def AddLocalForwardRules(names : Option[List[String]]) : KIVInterface
  /**
   * Same Option[List] shape as DeleteForwardRules. An empty Some list is still a distinct value
   * from None.
   */
  def DeleteLocalForwardRules(names : Option[List[String]]) : KIVInterface

  /**
    Add cutrules for the cutsimplifier rewrite method.
  */
  def AddCutRulesAsk() : KIVInterface
  /**
    Delete cutrules for the cutsimplifier rewrite method.
    Open a dialog to pick them from a list.
  */
  def DeleteCutRules(names : List[String]) : KIVInterface
  /**
   * The cut rule commands use a separate *Ask method for the dialog form instead of an Option
   * parameter. So an empty List passed to DeleteCutRules is a genuine empty list, not a request to
   * ask.
   */
  def DeleteCutRulesAsk() : KIVInterface
  /**
   * Same List convention as DeleteCutRules: the names are used as given, and the dialog form is
   * AddLocalCutRulesAsk.
   */
  def AddLocalCutRules(names : List[String]) : KIVInterface
  /**
   * Dialog counterpart of AddLocalCutRules. Takes no names, so it cannot be preloaded with a
   * selection.
   */
  def AddLocalCutRulesAsk() : KIVInterface
  /**
    Delete local cutrules for the cutsimplifier rewrite method.
  */
  def DeleteLocalCutRules(names : List[String]) : KIVInterface
  /**
   * Dialog counterpart of DeleteLocalCutRules, following the same split as the other cut rule
   * commands.
   */
  def DeleteLocalCutRulesAsk() : KIVInterface

  /**
   * Add further elimination rules from the given list.
   * @param names List of rule names
   * @param varelim Flag indicating whether variable elimination rules have been chosen
   */
  def AddEliminationRules(names : List[String], varelim : Boolean) : KIVInterface
  /**
    Add further elimination rules from some selected rulesets.
    The first time this is called, the norm/simp ruleset is added.
  */
  def AddEliminationRulesAsk(varelim : Boolean) : KIVInterface
  /**
   * Delete the given variable elimination rules.
   * @param names List of rule names
   * @param varelim Flag indicating whether variable elimination rules have been chosen
   */
  def DeleteEliminationRules(names : List[String], varelim : Boolean) : KIVInterface
  /**
   * varelim has the meaning documented on DeleteEliminationRules. This is the dialog form, so no
   * names are passed.
   */
  def DeleteEliminationRulesAsk(varelim : Boolean) : KIVInterface

  /**
   * Add labels to all formulas in the sequent of current subproof and from there to the leaves of the proof.
   * @param optlemname Optional name for the lemma, if this is omitted chosen a random name is chosen.
   */
  def AddLabels(optlemname: Option[String]) : KIVInterface

  /**
    Choose whether to use heuristics at all.

    @param enable When true use heuristics, don't ask questions.
    When false don't use them, don't ask questions at all.
  */
  def EnableHeuristics(enable : Boolean) : KIVInterface
  /**
    Choose activated heuristics for the prover Either choose them,
    or ask whether to use them. If heunames is None, use it, no question.
    If it contains an empty string, only heuristic command interface, if nonempty,
    the individual heuristics
    @param heunames information about which activations (used, active) and which names to select
   */
  def SelectHeuristics(heunames : Option[(Option[Boolean],List[String])]): KIVInterface

  /**
   * Add the heuristic information to heuristics. If no list of names is supplied in the beginning, then a dialog is
   * opened where the user can pick the heuristic info he wants to activate. At the end the heuristix file get updated with
   * the new activated information.
   *
   * @param heunames List of heuristic names
   */
  def WriteHeuristicsFile(heunames : List[String]): KIVInterface
  /**
   * Declared without a parameter list, unlike every other command here. Call sites must write
   * ReadHeuristicsFile with no parentheses, since adding () to a parameterless method does not
   * compile. Overriding implementations should also omit them.
   */
  def ReadHeuristicsFile : KIVInterface

  /**
   * Let the user pick which heuristic information should be added
   */
  def AddSpecheuinfo(): KIVInterface
  /**
   * Choose specheuinfo to be deleted and delete it.
   */
  def DeleteSpecheuinfo(): KIVInterface

  /**
    Check theorems of specification for executability.
  */
  def CheckSpecTheorems(): KIVInterface
  /**
    Check theorems of specification for executability, again.
  */
  def ReloadSpecTheorems(): KIVInterface

  /**
   * Both names are plain Strings, so swapping the arguments compiles. The first one is the
   * theorem's existing name.
   */
  def renameTheorem(oldName: String, newName: String): KIVInterface

  /**
   * Open pattern file in external editor.
   */
  def EditPatterns(): KIVInterface
  /**
   * Open formulas file in external editor.
   */
  def EditFormulas(): KIVInterface
  /**
   * List the theorems in the current proof's theorem base
   * with name, number and (original) theorem base of origin and rewrite dummy
   * information
   */
  def viewTheorembase(): KIVInterface
  /**
   * View the formulas of a theorem, if no name is supplied the current goal is displayed.
   *
   * @param name Option containing a theorem name, or None in which case the current goal is displayed
   */
  def viewTheorem(name : Option[String]): KIVInterface
  /**
   * Optional name, the same shape as viewTheorem, whose None case shows the current goal.
   */
  def viewProof(name : Option[String]): KIVInterface
  /**
   * View the simplifier rules currently in the system (this are simplification rules and rewrite rules made to
   * simplification rules). Furthermore, display a button that switches between showing the LaTex and the
   * prettyprinted representation of the rules.
   */
  def viewSimplifierRules(): KIVInterface
  /**
    Display the local simplifier rules (same format as ViewSimplifierRules).
  */
  def viewLocalSimplifierRules(): KIVInterface
  /**
   * View the forward rules currently in the system, with buttons that allow switching between LaTex and
   * prettyprinted representation.
   */
  def viewForwardRules(): KIVInterface
  /**
    Display the local forward rules.
  */
  def viewLocalForwardRules(): KIVInterface
  /**
   * View cut rules in the system, with button to switch representation.
   */
  def viewCutRules(): KIVInterface
  /**
    Display the local cutrules (same format as viewCutRules).
  */
  def viewLocalCutRules(): KIVInterface
  /**
   * View the elimination rules currently in the system (these are rules which take context formulas and modify them).
   * Furthermore, display a button that switches between showing the LaTex and the prettyprinted representation of the rules.
   */
  def viewEliminationRules(): KIVInterface
  /**
   * Collect the used rules of all theorems in a list and display it. Show buttons for
   * a pretty printed and Latex representation. Warn if a theorem does not have a proof, or if a proof is flawed.
   */
  def viewDependencyList(): KIVInterface
  /**
   * The theorem name is optional, so None is a valid argument.
   */
  def viewDependencyGraph(theoremname : Option[String]) : KIVInterface
  def viewPatterns(): KIVInterface
  def viewConfigFile(): KIVInterface
  def viewHeuristicInfo(): KIVInterface
  def viewUsedSpecTheorems(): KIVInterface
  def viewUsedSimprules(): KIVInterface
  /**
   * Optional name, like viewProof. None must be handled by the implementation.
   */
  def viewProofinfo(name : Option[String]) : KIVInterface
  def viewSimprulesProof(): KIVInterface
  def viewExternProof(): KIVInterface
  def AddExternProof(): KIVInterface
  def viewProvedstateInfo(): KIVInterface

  /**
   * Single-unit form. InstallSpecifications takes a list, and InstallModule takes no unit.
   */
  def InstallUnit(unitname: Unitname) : KIVInterface
  /**
   * List form of InstallUnit. An empty list names no specification.
   */
  def InstallSpecifications(unitnames: List[Unitname]) : KIVInterface
  /**
   * Takes no unit argument, unlike InstallUnit and InstallSpecifications.
   */
  def InstallModule(): KIVInterface
  /**
    Enrich a specification by (higher-order or first-order) views.
  */
  def EnrichSpecification(unitnames: List[Unitname]) : KIVInterface
  /**
    Actualize a specification by (higher-order or first-order) views.
  */
  def ActualizeSpecification(unitname: Unitname) : KIVInterface
  /**
    Instantiate a higher-order specification with actualisations suff. to get back a first-order spec
  */
  def InstantiateSpecification(unitname: Unitname) : KIVInterface
  /**
    Make a reduced data specification of some chosen data asm.
  */
  def ReduceDataASM(unitname: Unitname) : KIVInterface
  /**
    Make the data assertions of some chosen data asm.
  */
  def GenerateAssertionsDataASM(unitname: Unitname) : KIVInterface
  /**
    Make a data spec with some generated data asm labels.
  */
  def GenerateLabelsDataASM(unitname: Unitname) : KIVInterface
  /**
    Make a data spec out of a reduced data asm.
  */
  def CreateReducedDataASMSpecification(unitnames: Unitname) : KIVInterface

  /*
   * Create specification submenu
   */
  def CreateDataSpecification(usedunitnames: List[Unitname]): KIVInterface
  /**
   * Like CreateDataSpecification, takes the used unit names as a list. An empty list names no used
   * unit.
   */
  def CreateGenericDataSpecification(usedunitnames: List[Unitname]): KIVInterface
  /**
   * Same usedunitnames list parameter as CreateDataSpecification.
   */
  def CreateComplexSpecification(usedunitnames: List[Unitname]): KIVInterface
  /**
   * Same usedunitnames list parameter as CreateDataSpecification.
   */
  def CreateDataASMSpecification(usedunitnames: List[Unitname]): KIVInterface
  /**
   * Same usedunitnames list parameter as CreateDataSpecification. CreateASMRenamingSpecification
   * instead takes a single unit.
   */
  def CreateASMRefinementSpecification(usedunitnames: List[Unitname]): KIVInterface
  /**
    Make an asm refinement spec out of an asm renaming.
  */
  def CreateASMRenamingSpecification(unitname: Unitname): KIVInterface
  /**
    View the given unit
  */
  def ViewUnit(unitname: Unitname) : KIVInterface
  /**
    Hide the given unit (if it is not installed)
  */
  def hideUnit(unitname: Unitname) : KIVInterface
  def ViewSignature(unitname: Unitname): KIVInterface
  /**
   * Four adjacent Booleans share a type, so a reordered call still compiles. Call with named
   * arguments, e.g. includeProofs = true.
   */
  def ExportProjectHTML(includeTheoremBases: Boolean, includeSymbols: Boolean, includeStatistics: Boolean, includeProofs: Boolean): KIVInterface

  /**
   * Create a new specification which is a copy of the selected/opened specification. Give it
   * the specified name.
   */
  def CopySpecification(unitname: Option[Unitname]) : KIVInterface

  /**
    Uninstall the marked unit. Only possible if it is not built upon.
  */
  def UninstallUnit(unitname: Unitname) : KIVInterface
  /**
    Uninstall the marked specs. Only possible if these are not built upon.
  */
  def UninstallSpecifications(unitnames : List[Unitname]) : KIVInterface
  /**
    Uninstall the marked module.
  */
  def UninstallModule(): KIVInterface

  /**
    Load and install the marked unit and all units which are built upon.
  */
  def ReloadUnit(unitname: Unitname) : KIVInterface
  /**
   * Reload the given unit with full information including development graph, theorembase etc.
   * @param unitname Option containing a unit name. If no unit name is passed a dialog opens where the user can
   *                 pick a unit.
   */
  def ReloadUnitFull(unitname : Option[Unitname]) : KIVInterface
  /**
   * Reload all the marked specifications and install them.
   */
  def ReloadSpecification(): KIVInterface
  /**
   * Reload all the marked modules.
   */
  def ReloadModule(): KIVInterface
  /**
    Load the marked unit only (without other units which are built upon)
  */
  def ReloadonlythisUnit(unitname: Unitname) : KIVInterface
  /**
   * Start the creation of a specification in an editor. If there is a lml file in the beginning,
   * either read it in or delete it.
   */
  def CreateSpecification(): KIVInterface
  def CreateModule(): KIVInterface

  def TransmitHeuristicsState(): KIVInterface
  def ShowTheorembase(): KIVInterface
  /**
   * Create a unitsummary for the current unit, typically after reuse.
   */
  def ShowUnitsummary(): KIVInterface
  /**
   * Open a given theorem in a window to change its label and features for a certain proof.
   * Also features whether unused/less important symbols of this lemma are to be discarded and
   * where the proof tree of the lemma is used for the BT>> command.
   * Change the information in the current (and possibly past)
   * edit cycle, hence the tree may not be replaced now.
   * @param lemname The name of the lemma to be edited.
   */
  def ShowTheoremPopup(lemname: String) : KIVInterface
  /**
   * Same lemname argument as ShowTheoremPopup. This is a separate member, so the two are
   * implemented independently.
   */
  def ShowNewTheoremPopup(lemname: String) : KIVInterface
  /**
   * Change the information of a theorem. This includes: termination ordering, labels, discarded functions,
   * BT if the current proof makes some things inprovable.
   *
   * @param lemname Name of the theorem
   * @param features List of features
   *
   */
  def SetTheoremFeatures(lemname: String, features : List[String]) : KIVInterface
  /**
   * The variant kind is a free String, so the compiler checks no permitted values. Any spelling
   * reaches the implementation unchanged.
   */
  def generateLemmaVariants(theoremname : String, varianttype : String) : KIVInterface

  def HideSimplifierRules() : KIVInterface
  /**
   * Open proof tree or goal menu corresponding to the given boolean, while the proof tree is indicated through the
   * given path in the proof tree.
   *
   * @param shiftPressed If true then open a goal menu
   * @param ctree_path Path to the proof tree
   */
  def openGoalPopup(shiftPressed: Boolean, ctree_path : List[Int]) : KIVInterface
  /**
   * Each inner list is one tree path in the same List[Int] form that openGoalPopup takes as
   * ctree_path. An empty outer list names no node at all.
   */
  def openGoalMultiplePopup(shiftPressed: Boolean, ctree_paths : List[List[Int]]) : KIVInterface

  /**
   * Open a menu that lists the goal numbers of all currently open goals. After selecting a goal, one is
   * switched to this goal.
   *
   * Has the side effect of selecting the next goal to the one given by nextgoal.
   */
  def SwitchGoalMenu() : KIVInterface
  /**
   * Switch the proof to the goal with the given ID.
   * @param id ID of the goal to switch to
   */
  def SwitchGoal(id : Int) : KIVInterface
  /**
   * Switch the proof to the next goal
   */
  def NextGoal() : KIVInterface
  /**
   * Switch the proof to the previous goal.
   */
  def PreviousGoal() : KIVInterface
  /**
   * Open a submenu that lists the goal numbers of all currently open goals. After selecting a goal, one is
   * switched to this goal.
   */
  def OpenGoals() : KIVInterface
  /**
    Show goal info of current tree.
  */
  def ShowGoalinfo() : KIVInterface
  /**
    This method does many things: if nextgoal is in open goals, then reprove this goal from the prooftree. Otherwise
    delete the open goal marks of the prooftree and only set a new one at nextgoal.
  */
  def GoalAgain() : KIVInterface
  /**
    Like GoalAgain, but replace an existing induction hypothesis, in case one exists.
  */
  def GoalAgainWithIndhyp() : KIVInterface

  /**
   * Starts the counterexample finder. If no parameters for cntex are given as
   * parameter, they are acquired by a dialog window. If the parameters are supplied as
   * as an argument, the cntex finder starts right away.
   *
   * @param arg Option containing an optional list expression, a flag that indicated whether abstraction
   *                   should be used and whether infinite sets should be used.
   */
  def Counterexample(arg : Option[(List[Expr], Boolean, Boolean)]) : KIVInterface
  /**
   * Takes no node id or path, unlike MakeLemma.
   */
  def MakeCurrentLemma() : KIVInterface
  /**
   * List all simplifier rule sets: theorem rules, specification rules, local rules, and their contents
   */
  def PrintSimplifierrules() : KIVInterface
  /**
    View the sepcheuinfo that are relevant for the current spec.
  */
  def ViewSpecheuinfo() : KIVInterface
  /**
   * Create a dialog to view the patterns in a table. Give the option to edit the pattern file
   */
  def ViewPatterns() : KIVInterface
  /**
   * Create a dialog to view the config file in a table.
   */
  def ViewConfigFile() : KIVInterface
  /**
   * Open dialog which lets the user analyze the current path of the proof, e.g. show statistics of the goals
   * on the current path, features of those goals, etc.
   */
  def AnalyzeBranch() : KIVInterface
  /**
    Make latex file with all theorems in current spec and its data basis.
  */
  def LatexTheorems(): KIVInterface
  /**
    Make latex file with tables of all proofs in current spec and its data basis.
  */
  def LatexProofProtocol(): KIVInterface
  /**
    Make latex file with statistics of all proofs in current spec and its data basis.
  */
  def LatexMegaStatistic(): KIVInterface
  /**
    Show the used theorem properties of all the theorems in the current
    spec, again.
  */
  def LatexUsedProperties(): KIVInterface
  /**
    Latexprint current spec. If spec is installed, print it, otherwise print the spec in paris or
    in the editor. The editor has the effect that the spec will be transformed and (hopefully)
    correctly printed.
  */
  def LatexSpecification() : KIVInterface

  /**
   * Show the proof tree of the top open goal of the current proof.
   */
  def ShowCurrentTree(dontrec : Boolean): KIVInterface

  /**
   * Insert a new subproof, necessary parameters are provided for doing this properly. This is used by auto save and if
   * one replays the proof with a heuristic and a particular command sequence. This is only used when mixing heuristics
   * with interactions steps in KIV.
   *
   * @param seq Sequent with meta-variables, containing the subproof that will be retroactively inserted.
   * @param commandlist Command sequence that is used as tactic/heuristic/proof description.
   */
  def BeginSubproof(seq : Seq, commandlist : List[CosiCommand]): KIVInterface
  /**
   * Stop the insertion of a new subproof.
   */
  def EndSubproof(): KIVInterface
  /**
    Add feature to the current goal.
    Opens a dialog window and lets the user pick a feature.
  */
  def AddFeature(): KIVInterface
  /**
   * Counterpart of AddFeature. Like it, it takes no arguments.
   */
  def DeleteFeature(): KIVInterface
  /**
    Merge symbols of current goal.
    Opens a dialog window and lets the user pick a goal.
  */
  def MergeExternBase(): KIVInterface
  def UpdateProof(): KIVInterface

  /**
   * Replay the proof of the current branch.
   */
  def Continue(): KIVInterface
  /**
   * Begin to edit the proof at the node given by the ID. The proof will be overridden at the corresponding node.
   * @param id ID of the target node
   */
  def TreeContinue(id : Int): KIVInterface
  def HideFormulas(): KIVInterface
  /**
   * View current used feature table of the proof. Every subgoal shows the set of features that is applied to it.
   * All features which were enabled when the goal was generated are shown.
   */
  def ViewFeatures(): KIVInterface
  /**
    View the current parser abbreviations.
  */
  def ViewParserAbbreviations(): KIVInterface
  def ViewAssertions(): KIVInterface
  def ViewSysinfo(): KIVInterface
  def LatexReplay() : KIVInterface
  /**
    Load a file with new parser abbreviations.
    Fails if the file does not exist or does not match the format
  */
  def LoadParserAbbrevations(): KIVInterface
  /**
    Save the current parser abbreviations to the file.
  */
  def SaveParserAbbrevations(): KIVInterface
  /**
    Print the current theorems in an arglist of strings to a latex file.
  */
  def PrintSpecifications() : KIVInterface
  /**
   * Print an overview of all loaded specs.
  **/
  def PrintModules() : KIVInterface
  /** Generate an overview over all modules and loaded specs. Suitable 4 Latex. */
  def PrintShortLemmainfos() : KIVInterface
  /** Print the symbol table of the currently loaded specs. Suitable 4 Latex */
  def PrintSymbolTable() : KIVInterface

  /**
   * Prune the current proof from the node given through an id. The currently selected node has to be the root of
   * the branch that should be pruned, hence the old branch is deleted accept from rules that are needed for reuse.
   * @param id ID of the node to prune.
   * @param path Path through the proof tree to the node.
   * @return New state.
   */
  def PruneTree(id : Int, path : Option[Treepath]): KIVInterface
   /**
    Prune a specific part of the proof tree. Rerun one needed command in back direction,
    pass the needed parts through a rule tree. Operate simultaneously on two replicated
    proof trees. Attach the dropped parts as lemma to the pruned proof. This way of pruning
    is equal to repair proofs via deleting only those parts that cannot be reused.
    As opposed to PruneProof, it does keep all goals which can not be reused.
  */
  def ReplayAdjustRuleTree(id : Int, path : Option[Treepath]): KIVInterface
  /**
   * Like PruneTree, it addresses a proof-tree node by its Int id. The keep flag is the only other
   * input.
   */
  def KeepTree(id : Int, keep : Boolean): KIVInterface
  /**
   * Addresses the proof-tree node by the same kind of Int id as PruneTree.
   */
  def QuitTree(id : Int): KIVInterface
  /**
   * Addresses the proof-tree node by the same kind of Int id as PruneTree.
   */
  def CollapseTree(id : Int): KIVInterface

  /**
   * Save the current proof branch, prune the tree after having saved it, view the saved part via ShowCurrentTree.
   *
   * @param id ID of the current proof node from which the saveprune should start.
   * @return New state.
   */
  def SavePruneViewTree(id : Int): KIVInterface
  /**
   * Takes a node id like PruneTree. It carries no Treepath, so only the id identifies the node.
   */
  def MarkSimprules(id : Int): KIVInterface
  /**
   * Takes a node id like MarkSimprules, with no Treepath.
   */
  def MarkRules(id : Int): KIVInterface
  /**
   * Proof-tree node command keyed by an Int id, like the other tree commands here.
   */
  def ApplyVDInduction(id : Int): KIVInterface
  /**
   * Add another proof node as proof lemma subgoal to this node. Before this can be done
   * one has to navigate to the target node. Furthermore, a lemma or one of its variants has to be selected
   * from the theorembase. In the following it is checked whether the lemma is applicable, if so a dialog
   * is opened where the substitution is displayed and can be edited.
   *
   * @param id ID of the proof node.
   * @return New state.
   */
  def ApplyProofLemma(id : Int): KIVInterface
  /**
   * Keyed by a node id only. ReplayProof is the name-based form.
   */
  def ReplayTree(id : Int): KIVInterface
  /**
   * heu_names is an Option[List], so None and an empty list of heuristic names are separate inputs
   * and must not be treated as the same.
   */
  def ReplayProof(name : String, heu_names : Option[List[String]]): KIVInterface
  /**
    Make a local lemma (or specification theorem) out of the current subtree.
    Lot of user interaction necessary to specify details and deal with side conditions.
  */
  def MakeLemma(id : Int, path_name : Option[(Treepath, String)]): KIVInterface
  def FileSave(): KIVInterface
  /**
   * Name-only form of rule application. ApplyRuleArg takes an Applyrulecmdparam for callers that
   * need to pass more than the rule name.
   */
  def ApplyRule(name: String): KIVInterface
  /**
   * Parameter-object form of ApplyRule. The single name String is replaced by an
   * Applyrulecmdparam.
   */
  def ApplyRuleArg(param : Applyrulecmdparam): KIVInterface
  /**
    Apply the "hotlemma" at the current proof node
    Needed in the context of mixing GUI and sequent level.
  */
  def ApplyHotLemma(lemname: String, specname : String, instname: String): KIVInterface
  /**
    View an lemma of a spec from the hotlemma buffer
    Needed in the context of mixing GUI and sequent level.
  */
  def ViewSpecLemma(lemname: String, specname : String, instname: String): KIVInterface
  /**
    View a theorem from another spec
    Needed in the context of mixing GUI and sequent level.
  */
  def ViewSpecTheorem(specname: String, name: String): KIVInterface
  /**
    Find a lemma and hand it in for later use via ApplyHotLemma
    Needed in the context of mixing GUI and sequent level.
  */
  def ApplyLemma(name: String): KIVInterface

  /**
   * Render KIVs GUI ready for the interactive verifier to run. Stores all open dialogs and disables menus and
   * other windows.
   */
  def InitVerify(): KIVInterface
  /**
   * Restores KIVs GUI to its previous state before entering the interactive verifier.
   */
  def ExitVerify(): KIVInterface

    /**
   * Show the dialog window with backtracked program paths. Each program path is displayed with its corresponding feasible
   * pathcondition. The user can also choose to only show a selected path.
   */
  def Backtrace(backtraceconditionlist : List[List[Expr]], backtracenodeinfolist : List[Nodeinfo]): KIVInterface
  /**
   * Collect generic information about the dynamic status of the verifier, like e.g.
   * how many open goals are present, which goals are being proved at the moment and
   * what functionality has been called so far. The returned state contains the collected
   * information. Note that this action should not enter a new version.
   *
   * @param backtraceconditionlist Possible program paths to verify.
   * @param backtracenodeinfolist Nodeinfo records of the same length, containing comments, condition for branching (e.g.
   * rhl tests), etc.
   */
  def VerifyInfo(backtraceconditionlist : List[List[Expr]], backtracenodeinfolist : List[Nodeinfo]): KIVInterface
  /**
    Evaluate counterexample in verifier with programpath symbolic execution.
  */
  def EvalCounterExample(backtraceconditionlist : List[List[Expr]], backtracenodeinfolist : List[Nodeinfo]): KIVInterface
  /**
   * Name and Heuinfo travel together in one Option, so either both are supplied or neither is.
   * There is no way to pass a name without its info.
   */
  def AddGlobalHeuinfo(nameinfo : Option[(String, Heuinfo)]): KIVInterface
  /**
    Create the user interface for verifier in the context of cntex&solve.
  */
  def CntexContinueInfo(): KIVInterface
  /**
    Like add unit, but provide a file selection dialog to add unit
    then theorem unit is also added by ReadSpecification in replay mode
  */
  def AddTheoremUnit(unitname : Unitname): KIVInterface
  /**
    toggle flag for separate editor windows
    @return new state with toggled flag
  */
  def SwitchWindowsFlag(): KIVInterface
  /**
   * Takes Theorem values rather than theorem names, unlike DeleteTheorem and renameTheorem.
   * Callers must already hold the Theorem objects.
   */
  def ChangeLemmas(thmlist : List[Theorem]): KIVInterface
}

/**
 * Top level commands available before a project is opened.
 */
trait KIVToplevelInterface {
  /**
   * The result is typed as the top-level interface. Nothing in this signature hands back a
   * KIVInterface for the chosen project.
   */
  def SelectProject(): KIVToplevelInterface
  /**
   * Also returns KIVToplevelInterface, so creating a project does not by its type move the caller
   * to project-level commands.
   */
  def CreateProject(): KIVToplevelInterface
  /**
   * ExitKIV is declared in both traits with different result types. A single class that mixes in
   * both must return a type that is both a KIVInterface and a KIVToplevelInterface, or the two
   * overrides will not type-check.
   */
  def ExitKIV(): KIVToplevelInterface
}
