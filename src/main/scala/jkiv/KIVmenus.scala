/*
 * Declares every menu of the application as lazily built MenuEntry trees and turns seven top-level
 * arrays into menu bars through MenuEntry.makeMenuBar. A leaf entry pairs a label with a command
 * object from kiv.communication or an action from JKivMenuAction. A group entry pairs a label with
 * an array of entries, and those groups are then gathered into MainMenu, ProjectMenu, SubproofMenu
 * and four unit arrays. Because every member is lazy, nothing is built until a bar or public array
 * is first read, and then only the entries it reaches are created. Many entry instances are shared
 * between several menus and bars.
 */
package jkiv

import javax.swing.{JPopupMenu, ToolTipManager}
import jkiv.gui.menu.{MenuEntry, JKivMenuAction}
import kiv.communication._

/**
 * The singleton body runs once, on the first access to any member, so the two popup settings below
 * take effect before any lazy menu is forced.
 */
object KIVmenus {

  //Load JPopupMenus correctly
  JPopupMenu.setDefaultLightWeightPopupEnabled(false)
  // This call and the one before it make tooltips and popup menus use heavyweight popup windows
  // instead of lightweight ones. Swing paints lightweight popups inside the window's own layer,
  // where heavyweight components can cover them. The tooltip manager keeps its own flag, so it has
  // to be switched separately from the JPopupMenu default.
  ToolTipManager.sharedInstance().setLightWeightPopupEnabled(false)

  /**
   * One instance stands for every "---" entry and is placed many times in the same array;
   * filemenus alone holds it six times. Code walking these arrays therefore meets the same object
   * at several positions.
   */
  private lazy val sep = new MenuEntry("---")
  /**
   * Leaf entries take the shape (label, command). The <KM: x> and <SC: ...> markers are part of
   * the label text handed to MenuEntry. Each lazy val builds its command once, and every menu that
   * lists the entry refers to that same entry. closeProof heads only the file menu of the strategy
   * bars.
   */
  private lazy val closeProof = new MenuEntry("Close Proof <SC: control Q>", CloseProofCommand())
  private lazy val loadUnit = new MenuEntry("Load Unit <KM: L> <SC: control L>", LoadUnitCommand())
  private lazy val saveUnit = new MenuEntry("Save Unit <KM: S> <SC: control S>", SaveUnitCommand())
  /**
   * Listed only in filemenus; the unit-only file menu omits it because its first entry already
   * closes the unit.
   */
  private lazy val closeUnit = new MenuEntry("Close Unit <KM: C>", CloseThisUnitCommand())
  /**
   * Carries a label only, with no command and no children, and sits in its own separator group in
   * both file menus.
   */
  private lazy val openUnits = new MenuEntry("<Open Units>")
  /**
   * Passes a JKivMenuAction value where other entries pass a kiv.communication command, so
   * MenuEntry has a form accepting either kind.
   */
  private lazy val find = new MenuEntry("Find <KM: F> <SC: control F>", JKivMenuAction.findAction)
  private lazy val reloadPatterns = new MenuEntry("Reload Patterns <KM: R>", ReloadPatternsCommand())
  private lazy val reloadConfigFile = new MenuEntry("Reload Config File <KM: O>", ReloadConfigCommand())
  /**
   * The trailing true is an extra constructor argument that only some entries pass; entries
   * without it use the two-argument form.
   */
  private lazy val reloadSpecTheorems = new MenuEntry("Reload Spec Theorems <KM: T>", ReloadSpecTheoremsCommand(), true)
  private lazy val unlockProofdir = new MenuEntry("Unlock Proofdir <KM: D>", UnlockProofdirCommand())
  private lazy val exitKIV = new MenuEntry("Exit KIV <KM: X>", ExitKIVCommand())

  /**
   * Wraps the same CloseThisUnitCommand as closeUnit, under a different label and shortcut. It
   * heads unitfilemenus in the slot that closeProof takes in filemenus.
   */
  private lazy val close = new MenuEntry("Close <SC: control Q>", CloseThisUnitCommand())
  /**
   * Passes None to EditSequentsFileCommand; the Edit menu builds a second, separate
   * EditSequentsFileCommand(None) for its Sequents entry.
   */
  private lazy val editSequents = new MenuEntry("Edit Sequents File <KM: S>", EditSequentsFileCommand(None))
  private lazy val loadTheorems = new MenuEntry("Load <KM: L>", LoadTheoremsCommand())
  private lazy val deleteTheorem = new MenuEntry("Delete <KM: D>", new DeleteTheoremsCommand())

  /**
   * Used by the Theorems menu. The View menu creates its own ViewTheoremCommand, so the two
   * entries do not share a command instance.
   */
  private lazy val viewTheorem = new MenuEntry("View <KM: V>", new ViewTheoremCommand())
  private lazy val copyTheorem = new MenuEntry("Copy <KM: Y>", new CopyTheoremCommand())
  private lazy val addFeature = new MenuEntry("Add Feature", AddFeatureCommand(), true)
  private lazy val deleteFeature = new MenuEntry("Delete Feature", DeleteFeatureCommand(), true)
  private lazy val mergeBase = new MenuEntry("Merge Extern Base", MergeExternBaseCommand(), true)
  private lazy val addLabels = new MenuEntry("Add Labels to Declaration", AddLabelsCommand(), true)

  private lazy val proofBegin = new MenuEntry("Begin a new proof <KM: B>", BeginProofAskCommand())
  private lazy val proofContinue = new MenuEntry("Continue a partial proof <KM: C>", ContinueProofAskCommand())
  private lazy val proofLoad = new MenuEntry("Load a proof <KM: L>", new LoadProofCommand())
  private lazy val proofReprove = new MenuEntry("Reprove a theorem <KM: R>", new ReproveCommand())
  private lazy val proofUpdate = new MenuEntry("Update <KM: U>", UpdateProofCommand(), true)
  private lazy val proofExport = new MenuEntry("Export Proof <KM: E>", new ExportProofCommand(), true)
  private lazy val beginSome = new MenuEntry("Begin Some Proofs <KM: S>", new BeginSomeProofsCommand())
  private lazy val reproveSome = new MenuEntry("Reprove Some Theorems", ReproveSomeCommand())
  private lazy val replayProofs = new MenuEntry("Replay Some Proofs <KM: Y>", new ReplaySomeProofsCommand())
  private lazy val proofDeleteSome = new MenuEntry("Delete Some Proofs", DeleteSomeProofsCommand())
  private lazy val proofInvalidateSome = new MenuEntry("Invalidate Some Proofs", InvalidateSomeProofsCommand())
  private lazy val proofAddExtern = new MenuEntry("Add Extern <KM: A>", AddExternProofCommand())
  /**
   * These four ...Current commands serve the Proof menu of the unit bars. The project,
   * specification and module menus build their own enter/leave commands of other classes.
   */
  private lazy val enterProvedStateCurrent = new MenuEntry("Enter Proved State", EnterProvedStateCurrentCommand())
  private lazy val leaveProvedStateCurrent = new MenuEntry("Leave Proved State", LeaveProvedStateCurrentCommand())
  private lazy val enterLockedStateCurrent = new MenuEntry("Enter Locked State", EnterLockedStateCurrentCommand(), true)
  private lazy val leaveLockedStateCurrent = new MenuEntry("Leave Locked State", LeaveLockedStateCurrentCommand(), true)

  /**
   * The only entry in this file with a second string between label and command; MenuEntry receives
   * it as a separate argument, not as part of the label.
   */
  private lazy val backtrack = new MenuEntry("Backtrack <KM: B> <SC: control B>", "Chronologically take back proof steps.", BacktrackCommand())
  /**
   * Like heuristics, options and backtrack, this instance appears in both controlmenus and
   * subproofcontrolmenus.
   */
  private lazy val ctrl_continue = new MenuEntry("Continue <KM: I>", ContinueCommand(), true)
  private lazy val heuristics = new MenuEntry("Heuristics <KM: H>", new SelectHeuristicsCommand())
  private lazy val options = new MenuEntry("Options <KM: O>", ShowOptionsDialogCommand())

  /**
   * The goal entries from here to hide are shared by goalmenus and subproofgoalmenus, in the same
   * order.
   */
  private lazy val showTree = new MenuEntry("Show Tree <KM: T> <SC: control shift T>", new ShowCurrentTreeCommand())
  private lazy val switchGoal = new MenuEntry("Switch Goal <KM: W>", SwitchGoalMenuCommand())
  private lazy val nextGoal = new MenuEntry("Switch to Next Goal <KM: N> <SC: control N>", NextGoalCommand())
  private lazy val prevGoal = new MenuEntry("Switch to Previous Goal <KM: P> <SC: control P>", PreviousGoalCommand())
  private lazy val openGoals = new MenuEntry("Open Goals <KM: O>", OpenGoalsCommand())
  private lazy val showGoalInfo = new MenuEntry("Show Goal Info <KM: I>", ShowGoalinfoCommand())
  private lazy val again = new MenuEntry("Again <KM: G>", GoalAgainCommand())
  private lazy val againWith = new MenuEntry("Again with Ind-Hyp <KM: A>", GoalAgainWithIndhypCommand())
  private lazy val hide = new MenuEntry("Hide Formulas <KM: H>", HideFormulasCommand(), true)

  /**
   * Shared by strategymenus and subproofstrategymenus.
   */
  private lazy val counterexample = new MenuEntry("Counter Example <KM: C>", new CounterexampleCommand())
  /**
   * Listed in controlmenus and again in projexpertmenus, so unit bars and the project bar share
   * one entry.
   */
  private lazy val reload_kivrc = new MenuEntry("Reload .kivrc", JKivMenuAction.reloadKivrcAction, true)

  /**
   * Entries run top to bottom, and the six sep references split them into seven groups: close
   * proof; load, save and close unit; open units; find; the three reloads; unlock; exit.
   */
  private lazy val filemenus = Array(closeProof, sep, loadUnit, saveUnit, closeUnit,
    sep, openUnits,
    sep, find,
    sep, reloadPatterns, reloadConfigFile, reloadSpecTheorems,
    sep, unlockProofdir,
    sep, exitKIV)
  /**
   * Only the two strategy unit arrays use this File menu.
   */
  private lazy val StrategyFileMenu = new MenuEntry("File <KM: F>", filemenus)

  /**
   * Mirrors filemenus except for the first group: close replaces closeProof, and closeUnit is
   * dropped since close already runs CloseThisUnitCommand.
   */
  private lazy val unitfilemenus = Array(close, sep, loadUnit, saveUnit,
    sep, openUnits,
    sep, find,
    sep, reloadPatterns, reloadConfigFile, reloadSpecTheorems,
    sep, unlockProofdir,
    sep, exitKIV)
  /**
   * Used by SpecMenu and ModMenu, the two unit arrays without goal and strategy menus.
   */
  private lazy val UnitFileMenu = new MenuEntry("File <KM: F>", unitfilemenus)

  private lazy val theorems = Array(loadTheorems, editSequents,
    sep, deleteTheorem, viewTheorem, copyTheorem,
    sep, addFeature, deleteFeature, mergeBase,
    sep, addLabels)
  /**
   * Shared by all four unit arrays, so one instance sits in the Theorems slot of each.
   */
  private lazy val TheoremsMenu = new MenuEntry("Theorems <KM: T>", theorems)

  /**
   * Refers to some, which is declared further down. This works because reading the lazy proofmenus
   * forces some first. If both were strict vals, the array would be filled before some was
   * assigned and would hold null in that position.
   */
  private lazy val proofmenus = Array(proofBegin, proofContinue, proofLoad, proofReprove, proofUpdate,
    sep, proofExport,
    sep, some, proofAddExtern,
    sep, enterProvedStateCurrent, leaveProvedStateCurrent, enterLockedStateCurrent, leaveLockedStateCurrent)
  /**
   * Backs the Some submenu; invalidate is listed before delete, unlike the declaration order
   * above.
   */
  private lazy val ProofSomeSub = Array(beginSome, reproveSome, replayProofs, proofInvalidateSome, proofDeleteSome)
  private lazy val some = new MenuEntry("Some", ProofSomeSub)
  private lazy val ProofMenu = new MenuEntry("Proof <KM: P>", proofmenus)

  /**
   * The inline Execute Proofscript entry gets only a label and a Boolean, so it is the one entry
   * here built without a command or action.
   */
  private lazy val controlmenus = Array(heuristics, options, backtrack, ctrl_continue, new MenuEntry("Execute Proofscript <KM: P>", true), reload_kivrc)
  private lazy val ControlMenu = new MenuEntry("Control <KM: C>", controlmenus)

  /**
   * Same goal entries as subproofgoalmenus plus a trailing Make Current Lemma entry, which exists
   * only here.
   */
  private lazy val goalmenus = Array(showTree,
    sep, switchGoal, nextGoal, prevGoal, openGoals, showGoalInfo,
    sep, againWith, again,
    sep, hide, new MenuEntry("Make Current Lemma <KM: L>", MakeCurrentLemmaCommand()))
  private lazy val GoalMenu = new MenuEntry("Goal <KM: G>", goalmenus)

  private lazy val strategymenus = Array(counterexample, new MenuEntry("Analyze Branch", AnalyzeBranchCommand()))
  /**
   * Uses the (label, Boolean, array) group form. Analyze Branch appears only here; the subproof
   * Strategy menu keeps counterexample alone.
   */
  private lazy val StrategyMenu = new MenuEntry("Strategy <KM: T>", true, strategymenus)

  /**
   * Shortcuts follow a digit scheme. Digits 1 to 7 stand for simplifier, local simplifier,
   * forward, local forward, cut, local cut and elimination rules. Plain control adds, control alt
   * deletes, and the View menu uses control shift to show them. For example, forward rules are
   * control 3 to add, control alt 3 to delete and control shift 3 to view. Hide uses control 8.
   */
  private lazy val simplifiermenus = Array(
    new MenuEntry("Add Simplifier Rules <SC: control 1>", new AddSimplifierRulesCommand()),
    new MenuEntry("Delete Simplifier Rules <SC: control alt 1>", new DeleteSimplifierRulesCommand()),
    new MenuEntry("HideSimplifierRules <SC: control 8>", HideSimplifierRulesCommand()),
    new MenuEntry("Add Local Simplifier Rules <SC: control 2>", new AddLocalSimplifierRulesCommand()),
    new MenuEntry("Delete Local Simplifier Rules <SC: control alt 2>", new DeleteLocalSimplifierRulesCommand()), sep,

    new MenuEntry("Add Forward Rules <SC: control 3>", new AddForwardRulesCommand()),
    new MenuEntry("Delete Forward Rules <SC: control alt 3>", new DeleteForwardRulesCommand()),
    new MenuEntry("Add Local Forward Rules <SC: control 4>", new AddLocalForwardRulesCommand()),
    new MenuEntry("Delete Local Forward Rules <SC: control alt 4>", new DeleteLocalForwardRulesCommand()), sep,

    new MenuEntry("Add Cut Rules <SC: control 5>", AddCutRulesAskCommand()),
    new MenuEntry("Delete Cut Rules <SC: control alt 5>", DeleteCutRulesAskCommand()),
    new MenuEntry("Add Local Cut Rules <SC: control 6>", AddLocalCutRulesAskCommand()),
    new MenuEntry("Delete Local Cut Rules <SC: control alt 6>", DeleteLocalCutRulesAskCommand()), sep,

    new MenuEntry("Add Elimination Rules <SC: control 7>", AddEliminationRulesAskCommand(varelim = false)),
    new MenuEntry("Delete Elimination Rules <SC: control alt 7>", DeleteEliminationRulesAskCommand(varelim = false)),
    new MenuEntry("Add VarElimination Rules", AddEliminationRulesAskCommand(varelim = true)),
    new MenuEntry("Delete VarElimination Rules", DeleteEliminationRulesAskCommand(varelim = true)))
  private lazy val SimplifierMenu = new MenuEntry("Simplifier <KM: S>", simplifiermenus)

  private lazy val unitmenus = Array(new MenuEntry("Add Heuristic Info <KM: H>", AddSpecheuinfoCommand()),
    new MenuEntry("Delete Heuristic Info <KM: D>", DeleteSpecheuinfoCommand()),
    new MenuEntry("Check Spec Theorems <KM: C>", CheckSpecTheoremsCommand())
  )
  /**
   * SpecificationMenu and ModuleMenu are two distinct entries with the same label over the same
   * unitmenus array. The spec arrays take the first and the module arrays take the second, so both
   * show the same three commands.
   */
  private lazy val SpecificationMenu = new MenuEntry("Unit <KM: U>", unitmenus)
  private lazy val ModuleMenu = new MenuEntry("Unit <KM: U>", unitmenus)

  private lazy val editmenus = Array(new MenuEntry("Sequents <KM: T>", EditSequentsFileCommand(None)),
    new MenuEntry("Patterns <KM: P>", EditPatternsCommand()),
    new MenuEntry("Specification <KM: S>", EditThisSpecificationCommand()),
    new MenuEntry("Formulas <KM: F>", EditFormulasCommand()))
  private lazy val EditMenu = new MenuEntry("Edit <KM: E>", editmenus)

  /**
   * The rule entries repeat the control shift digits of the simplifier scheme. ViewMenu is shared
   * by all four unit arrays and by SubproofMenu.
   */
  private lazy val viewmenus = Array(new MenuEntry("Specification", ViewSpecificationCommand()),
    new MenuEntry("Theorem Base <KM: B>", ViewTheorembaseCommand()),
    new MenuEntry("Theorem <KM: T>", new ViewTheoremCommand()),
    new MenuEntry("Proof <KM: P>", new ViewProofCommand()),
    new MenuEntry("Spec Theorems <KM: C>", ViewSpecTheoremsCommand()),
    new MenuEntry("SMT Theorems", ViewSMTTheoremsCommand(), true),
    sep,
    new MenuEntry("Simplifier Rules <SC: control shift 1>", viewSimplifierRulesCommand()),
    new MenuEntry("Local Simplifier Rules <SC: control shift 2>", viewLocalSimplifierRulesCommand()),
    new MenuEntry("Forward Rules <SC: control shift 3>", viewForwardRulesCommand()),
    new MenuEntry("Local Forward Rules <SC: control shift 4>", viewLocalForwardRulesCommand()),
    new MenuEntry("Cut Rules <SC: control shift 5>", viewCutRulesCommand()),
    new MenuEntry("Local Cut Rules <SC: control shift 6>", viewLocalCutRulesCommand()),
    new MenuEntry("Elimination Rules <SC: control shift 7>", viewEliminationRulesCommand()),
    sep,
    new MenuEntry("Dependency List", viewDependencyListCommand()),
    new MenuEntry("Dependency Graph", ViewDependencyGraphCommand(None)),
    sep,
    new MenuEntry("Patterns", viewPatternsCommand()),
    new MenuEntry("Config File", viewConfigFileCommand()),
    new MenuEntry("Feature", ViewFeaturesCommand(), true), sep,
    new MenuEntry("Parser Abbreviations", ViewParserAbbreviationsCommand(), true),
    new MenuEntry("Assertions", ViewAssertionsCommand(), true),
    new MenuEntry("Sysinfo", ViewSysinfoCommand(), true),
    new MenuEntry("Statistic", ViewStatisticCommand()),
    new MenuEntry("Spec Info", ViewSpecInfosCommand(), true),
    new MenuEntry("SMT Info", ViewSMTInfosCommand(), true),
    new MenuEntry("Operation Hierarchy", ViewOpHierarchyCommand(), true),
    new MenuEntry("Heuristic Info", ViewSpecheuinfoCommand()),
    sep,
    new MenuEntry("Used Spec Theorems", viewUsedSpecTheoremsCommand()),
    new MenuEntry("Used Simprules", viewUsedSimprulesCommand()),
    sep,
    new MenuEntry("Proof Info", new viewProofinfoCommand()),
    new MenuEntry("Simprules Proof", viewSimprulesProofCommand()),
    new MenuEntry("Extern Proof", viewExternProofCommand(), true),
    new MenuEntry("Provedstate Info", viewProvedstateInfoCommand()))
  private lazy val ViewMenu = new MenuEntry("View <KM: V>", viewmenus)

  private lazy val latexmenus = Array(new MenuEntry("Theorems <KM: T>", LatexTheoremsCommand()),
    new MenuEntry("Proof Protocol <KM: P>", LatexProofProtocolCommand()),
    new MenuEntry("Mega Statistic <KM: M>", LatexMegaStatisticCommand(), true),
    new MenuEntry("Used Properties <KM: U>", LatexUsedPropertiesCommand()),
    new MenuEntry("Specification <KM: S>", LatexSpecificationCommand()),
    new MenuEntry("Replay <KM: R>", LatexReplayCommand(), true))
  /**
   * Uses the Boolean group form and, like ViewMenu, is shared between the unit arrays and
   * SubproofMenu.
   */
  private lazy val LatexMenu = new MenuEntry("Latex <KM: L>", true, latexmenus)

  private lazy val printmenus = Array(new MenuEntry("Overwrite Seq File with Theorembase <KM: T>", OverwriteSequentsFileCommand()),
    new MenuEntry("Simplifier Rules <KM: S>", PrintSimplifierrulesCommand()),
    new MenuEntry("Load Parser Abbreviations", LoadParserAbbrevationsCommand(), true),
    new MenuEntry("Save Parser Abbreviations", SaveParserAbbrevationsCommand(), true))
  /**
   * Appears only in the four unit arrays, in their last slot.
   */
  private lazy val PrintMenu = new MenuEntry("Print <KM: P>", printmenus)

  // ------------ MAIN Menu ------------//
  private lazy val mainprojectmenus = Array(new MenuEntry("Select <KM: S> <SC: control S>", SelectProjectCmd()),
    new MenuEntry("Create <KM: C> <SC: control C>", CreateProjectCmd()),
    sep,
    new MenuEntry("Exit KIV <KM: X> <SC: control Q>", ExitKIVCommand()))
  /**
   * The only bar built from this array has a single Projects menu. Its Exit entry builds a new
   * ExitKIVCommand instead of reusing exitKIV.
   */
  lazy val MainMenu = Array(new MenuEntry("Projects <KM: P>", mainprojectmenus))

  /**
   * A subproof offers no unit load or save, only closing the subproof and the three shared reload
   * entries.
   */
  private lazy val subprooffilemenus = Array(new MenuEntry("Close Subproof <SC: control Q>", EndSubproofCommand()),
    sep, reloadPatterns, reloadConfigFile, reloadSpecTheorems)
  /**
   * Reuses the shared control entries with an added separator, but without Execute Proofscript and
   * reload_kivrc.
   */
  private lazy val subproofcontrolmenus = Array(heuristics, options, sep, backtrack, ctrl_continue)
  private lazy val subproofgoalmenus = Array(showTree,
    sep, switchGoal, nextGoal, prevGoal, openGoals, showGoalInfo,
    sep, againWith, again,
    sep, hide)
  private lazy val subproofstrategymenus = Array(counterexample)
  /**
   * Four subproof-only groups followed by the shared ViewMenu and LatexMenu, so reading
   * SubproofMenu also forces those two trees.
   */
  lazy val SubproofMenu = Array(
    new MenuEntry("File <KM: F>", subprooffilemenus),
    new MenuEntry("Control <KM: C>", subproofcontrolmenus),
    new MenuEntry("Goal <KM: G>", subproofgoalmenus),
    new MenuEntry("Strategy <KM: T>", subproofstrategymenus),
    ViewMenu, LatexMenu)

  private lazy val projmenus = Array(new MenuEntry("Save <KM: S> <SC: control S>", SaveProjectCommand()),
    sep,
    new MenuEntry("Enter Proved State <KM: P>", new EnterProvedStateCommand()),
    new MenuEntry("Leave Proved State <KM: E>", new LeaveProvedStateCommand()),
    new MenuEntry("Enter Locked State <KM: L>", new EnterLockedStateCommand(), true),
    new MenuEntry("Leave Locked State <KM: E>", new LeaveLockedStateCommand(), true),
    sep,
    new MenuEntry("Import <KM: I>", new ImportCommand()),
    new MenuEntry("Add <KM: A>", AddUnitsCommand()),
    sep,
    new MenuEntry("Check Libraries <KM: C>", CheckLibrariesCommand()),
    new MenuEntry("Check Specifications <KM: S>", CheckSpecificationsCommand()),
    new MenuEntry("Change Project Name <KM: N>", ChangeProjectnameCommand()),
    new MenuEntry("Export to HTML <KM: H>", ExportProjectHTMLCommand(includeTheoremBases = true,
      includeSymbols = true, includeStatistics = true, includeProofs = true)),
    new MenuEntry("Rename Library <KM: R>", RenameLibraryCommand(Nil)),
    sep,
    new MenuEntry("Exit KIV <KM: X> <SC: control Q>", ExitKIVCommand()))

   private lazy val projprintmenus = Array(new MenuEntry("Specifications <KM: S>", PrintSpecificationsCommand(), true),
    new MenuEntry("Modules <KM: M>", PrintModulesCommand(), true),
    new MenuEntry("Short Lemma Infos <KM: I>", PrintShortLemmainfosCommand(), true),
    new MenuEntry("Symbol Table <KM: T>", PrintSymbolTableCommand(), true))

  private lazy val projvalidatemenus = Array(new MenuEntry("Fix Project", FixProjectCommand()),
    new MenuEntry("Options <KM: O>", ShowOptionsDialogCommand()),
    new MenuEntry("Replay All Proofs <KM: R>", ReplayProjectCommand(justinvalids = false)),
    new MenuEntry("Replay All Invalid Proofs <KM: R>", ReplayProjectCommand(justinvalids = true)))

  private lazy val projviewmenus = Array(new MenuEntry("Statistic <KM: T>", ViewProjectStatisticsCommand()),
    sep,
    new MenuEntry("Specifications <KM: S>", ViewSpecificationsCommand()),
    new MenuEntry("Modules <KM: M>", ViewModulesCommand()))

  private lazy val projspecmenus = Array(new MenuEntry("Work On ... <KM: W>", WorkOnSpecificationCommand()),
    new MenuEntry("Create <KM: C>", CreateSpecificationCommand()),
    new MenuEntry("Edit <KM: D>", EditSpecificationCommand()),
    new MenuEntry("Reload <KM: R>", ReloadSpecificationCommand()),
    new MenuEntry("Rename <KM: N>", RenameSpecificationCommand()),
    new MenuEntry("Install <KM: I>", new InstallSpecificationsCommand()),
    new MenuEntry("Uninstall <KM: U>", new UninstallSpecificationsCommand()),
    sep,
    new MenuEntry("Enter Proved State <KM: P>", EnterProvedStateSpecificationCommand()),
    new MenuEntry("Leave Proved State <KM: E>", LeaveProvedStateSpecificationCommand()),
    sep,
    new MenuEntry("Enter Locked State <KM: P>", EnterLockedStateSpecificationCommand(), true),
    new MenuEntry("Leave Locked State <KM: E>", LeaveLockedStateSpecificationCommand(), true),
    sep,
    new MenuEntry("Delete <KM: T>", DeleteSpecificationsCommand()),
    new MenuEntry("Print <SC: control P>", PrintSpecificationCommand()))

  /**
   * Mirrors projspecmenus entry for entry with module commands, except that no separator comes
   * between the proved-state and locked-state pairs.
   */
  private lazy val projmodulemenus = Array(new MenuEntry("Work On ... <KM: W>", WorkOnModuleCommand()),
    new MenuEntry("Create <KM: C>", CreateModuleCommand()),
    new MenuEntry("Edit <KM: D>", EditModuleCommand()),
    new MenuEntry("Reload <KM: R>", ReloadModuleCommand()),
    new MenuEntry("Rename <KM: N>", RenameModuleCommand()),
    new MenuEntry("Install <KM: I>", InstallModuleCommand()),
    new MenuEntry("Uninstall <KM: U>", UninstallModuleCommand()),
    sep,
    new MenuEntry("Enter Proved State <KM: P>", EnterProvedStateModuleCommand()),
    new MenuEntry("Leave Proved State <KM: E>", LeaveProvedStateModuleCommand()),
    new MenuEntry("Enter Locked State <KM: P>", EnterLockedStateModuleCommand(), true),
    new MenuEntry("Leave Locked State <KM: E>", LeaveLockedStateModuleCommand(), true),
    sep,
    new MenuEntry("Delete <KM: T>", DeleteModuleCommand()),
    new MenuEntry("Print <SC: control P>", PrintModuleCommand()))

  private lazy val projexpertmenus = Array(new MenuEntry("Make Library <KM: M>", makeLibraryCommand()),
    new MenuEntry("Unmake Library <KM: U>", unmakeLibraryCommand()),
    new MenuEntry("Rename Library", RenameEntireLibraryCommand(), true),
    reload_kivrc)

  /**
   * Seven top-level menus; Print and Expert use the Boolean group form.
   */
  lazy val ProjectMenu = Array(new MenuEntry("Project <KM: P>", projmenus),
    new MenuEntry("Print <KM: T>", true, projprintmenus),
    new MenuEntry("View <KM: V>", projviewmenus),
    new MenuEntry("Specification <KM: S>", projspecmenus),
    new MenuEntry("Module <KM: O>", projmodulemenus),
    new MenuEntry("Validate <KM: C>", projvalidatemenus),
    new MenuEntry("Expert <KM: E>", true, projexpertmenus))

  /**
   * The four unit arrays keep one slot layout of twelve positions: File, Theorems, Proof, Control,
   * Goal, Strategy, Simplifier, Unit, Edit, View, Latex, Print. The same index always means the
   * same menu across them.
   */
  lazy val SpecStratMenu = Array(StrategyFileMenu, TheoremsMenu, ProofMenu, ControlMenu, GoalMenu, StrategyMenu, SimplifierMenu, SpecificationMenu, EditMenu, ViewMenu, LatexMenu, PrintMenu)
  /**
   * Holds null in the Goal and Strategy slots (indices 4 and 5) so that later slots stay at their
   * usual indices.
   */
  lazy val SpecMenu = Array(UnitFileMenu, TheoremsMenu, ProofMenu, ControlMenu, null, null, SimplifierMenu, SpecificationMenu, EditMenu, ViewMenu, LatexMenu, PrintMenu)
  /**
   * Only the Simplifier slot (index 6) is null here.
   */
  lazy val ModStratMenu = Array(StrategyFileMenu, TheoremsMenu, ProofMenu, ControlMenu, GoalMenu, StrategyMenu, null, ModuleMenu, EditMenu, ViewMenu, LatexMenu, PrintMenu)
  /**
   * Nulls fill Goal, Strategy and Simplifier (indices 4 to 6).
   */
  lazy val ModMenu = Array(UnitFileMenu, TheoremsMenu, ProofMenu, ControlMenu, null, null, null, ModuleMenu, EditMenu, ViewMenu, LatexMenu, PrintMenu)

  /**
   * Each bar is built by makeMenuBar on first read and then cached by the lazy val. Building a bar
   * forces every lazy entry its array reaches.
   */
  lazy val MainMenuBar = MenuEntry.makeMenuBar(MainMenu)
  lazy val SpecMenuBar = MenuEntry.makeMenuBar(SpecMenu)
  lazy val SpecStratMenuBar = MenuEntry.makeMenuBar(SpecStratMenu)
  lazy val ModuleMenuBar = MenuEntry.makeMenuBar(ModMenu)
  lazy val ModuleStratMenuBar = MenuEntry.makeMenuBar(ModStratMenu)
  lazy val SubproofMenuBar = MenuEntry.makeMenuBar(SubproofMenu)
  lazy val ProjectMenuBar = MenuEntry.makeMenuBar(ProjectMenu)

}
