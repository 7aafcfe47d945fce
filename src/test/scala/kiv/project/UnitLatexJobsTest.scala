/*
 * Tests the LaTeX output of a unit: each test installs a spec, works on it, clicks a Latex entry
 * of jkiv.KIVmenus.SpecMenu, reads the .tex file written into the unit's proofs directory and
 * looks for an exact fragment. The fragments are compared literally, so any change in macro names,
 * spaces or line breaks of the printed text fails them.
 */
package kiv.project

import kiv.communication._
import kiv.testing.EngineDriver._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

// The LaTeX menu of a unit (Latex > Theorems): the unit's theorems written into its proofs directory.
class UnitLatexJobsTest {

  @Test
  def theoremsWithLongRelyGuaranteeProgramsAreSetInATabbing(): Unit = {
    val p = newProject("latexunit")
    // X and Y are flexible, as the rely-guarantee formulas below need.
    writeFile(s"?/$p/specs/tl/specification.utf8",
      """specification
        |  sorts nat;
        |  constants zero : nat;
        |  functions succ : nat → nat;
        |  predicates p : nat;
        |  variables n : nat;
        |            X, Y : nat flexible;
        |end specification
        |""".stripMargin)
    send(CreateSpecificationCommand(), "Specification" -> Text("tl"), "Specification Type" -> Pick("basic specification")).assertOk()
    send(InstallUnitCommand(Specname("tl"))).assertOk()
    send(WorkOnUnitCommand(Some(Specname("tl")))).assertOk()
    // Six assignments, long enough that the printer sets the program one statement a line.
    val prog = "X := succ(X); Y := succ(Y); X := succ(succ(X)); Y := succ(succ(Y)); X := succ(succ(succ(X))); Y := zero"
    // rgl holds the box form [: … ] and rgd the diamond form; in the s-interpolated text \\< and
    // \\> become \< and \>.
    writeFile(s"?/$p/specs/tl/sequents.utf8",
      s"""lemmas
         |  rgl : X = n, p(Y) ⊦ [: X, Y | X' = X'' ∧ Y' = Y'', true, true, $prog] p(Y);
         |  rgd : X = n ⊦ \\<: X, Y | X' = X'', true, true, true, $prog \\> p(Y);
         |""".stripMargin)
    send(LoadNewTheoremsCommand()).assertOk()
    // Answering long writes Base-long.tex.
    click(jkiv.KIVmenus.SpecMenu, "Latex > Theorems", "Print Lemmas" -> Pick("long")).assertOk()
    val tex = readFile(s"?/$p/specs/tl/proofs/Base-long.tex")
    // the long program in braces, one statement a line
    val lprog = "\\{\\= \\+\\\\ \n " + prog.replace("; ", "; \\\\\n") + " \\-\\\\ \n \\}"
    // The box is printed between \Bo and \Bc, the antecedent after \tabf, and the lemma is headed
    // by its label and status.
    assertTrue(tex.contains("\\label{lem:rgl}{\\bf rgl} (user defined theorem, unproved)\\\\\n\\tabf X = n, p(Y) \\\\\n\\Fol \n" +
      s"\\begin{tabbing}\n\\Bo:\\= \\+X, Y | X' = X'' \\And Y' = Y'', true, true, $lprog\\Bc\\- \n\\end{tabbing}\np(Y)"), tex)
    // The diamond is printed between \Do and \Dc with the same tabbing.
    assertTrue(tex.contains(s"\\begin{tabbing}\n\\Do\\= \\+X, Y | X' = X'', true, true, true, $lprog\\Dc\\- \n\\end{tabbing}\np(Y)"), tex)
  }

  @Test
  def specificationShowsTheProgramsOfItsDeclarations(): Unit = {
    val p = newProject("latexdecl")
    // The trailing nat on the next call matches the enrich nat of its text.
    installSpecification(p, "nat", "basic specification",
      "specification\n  sorts nat;\n  constants zero : nat;\n  functions succ, pred : nat → nat;\n" +
        "            plus : nat × nat → nat;\n  predicates pos : nat;\n  variables m, n, k : nat;\nend specification\n")
    installSpecification(p, "mul", "enriched specification",
      """enrich nat with
        |  procedures mul#(nat, nat; nat);
        |  declarations
        |    mul#(m, n; k) { if pos(n) then { mul#(m, pred(n); k); k := plus(k, m); m := succ(m); n := succ(n) } else k := zero };
        |end enrich
        |""".stripMargin, "nat")
    send(WorkOnUnitCommand(Some(Specname("mul")))).assertOk()
    click(jkiv.KIVmenus.SpecMenu, "Latex > Specification").assertOk()
    val tex = readFile(s"?/$p/specs/mul/proofs/specification.tex")
    // too long for a line: the if in lines, its then-part indented by the keyword
    assertTrue(tex.contains("mul\\#(m, n; {\\bf var} k) \\\\\n{\\bf \\{}\\\\\n{\\bf if} pos(n) {\\bf then}\\\\\n" +
      "\\tab{{\\bf if} }{\\bf \\{} mul\\#(m, pred(n); k); k := plus(k, m); m := succ(m); n := succ(n) {\\bf \\}}\\\\\n" +
      "{\\bf else} k := zero\\\\\n{\\bf \\}}"), tex)
  }

  @Test
  def specificationOfAnAsmSpecificationIsHeadedByItsNameAndItsAsmProcedure(): Unit = {
    val p = newProject("latexasm")
    installSpecification(p, "nat", "basic specification", natSpec)
    installSpecification(p, "counter", "basic specification",
      """asm specification run#
        |  using nat
        |  procedures count#(nat; nat);
        |  input variables n;
        |  state variables m;
        |  initial state m = zero;
        |  final state m = n;
        |  asm rule count#;
        |  declarations
        |    count#(n; m) { m := succ(m) }
        |end asm specification
        |""".stripMargin)
    send(WorkOnUnitCommand(Some(Specname("counter")))).assertOk()
    click(jkiv.KIVmenus.SpecMenu, "Latex > Specification").assertOk()
    val tex = readFile(s"?/$p/specs/counter/proofs/specification.tex")
    // The heading gives the spec name, then asm specification with its procedure run\#, then using
    // nat.
    assertTrue(tex.contains("counter = \\\\\n{\\bf asm specification} run\\# \\\\\n{\\bf using nat }"), tex)
  }

  @Test
  def specificationOfAnInstantiatedSpecificationNamesTheGenericOneInAMinipage(): Unit = {
    val p = newProject("latexinst")
    installSpecification(p, "nat", "basic specification",
      "specification\n  sorts nat;\n  constants zero : nat;\n  predicates pos : nat;\nend specification\n")
    installSpecification(p, "elem", "basic specification",
      "specification\n  sorts elem;\n  constants e0 : elem;\n  predicates p : elem;\nend specification\n")
    installSpecification(p, "twice", "basic specification",
      "generic specification\n  parameter elem\n  target\n  functions twice : elem → elem;\nend generic specification\n")
    installSpecification(p, "insttwice", "basic specification",
      "instantiate twice with nat by mapping\n  elem → nat;\n  e0 → zero;\n  p → pos;\nend instantiate\n")
    send(WorkOnUnitCommand(Some(Specname("insttwice")))).assertOk()
    click(jkiv.KIVmenus.SpecMenu, "Latex > Specification").assertOk()
    val tex = readFile(s"?/$p/specs/insttwice/proofs/specification.tex")
    // After the instantiate heading, the mapping is set in a minipage of 0.8 text width, indented
    // 3ex.
    assertTrue(tex.contains("{\\bf instantiate} twice {\\bf with} nat {\\bf by mapping}\\\\\n" +
      "\\hspace*{3ex}\\begin{minipage}{0.8\\textwidth}\n"), tex)
  }

  @Test
  def theoremsWithAConjunctionSetItWithTheHeadersTextModeAnd(): Unit = {
    // One lemma joining a diamond over skip and a box over abort with ∧.
    val p = openUnitWithTheorems("latexand", "prog", kiv.rule.InductionJobsTest.progSpec,
      "lemmas\n  skp : ⊦ ⟨skip⟩ true ∧ [abort] false;\n")
    click(jkiv.KIVmenus.SpecMenu, "Latex > Theorems", "Print Lemmas" -> Pick("long")).assertOk()
    val tex = readFile(s"?/$p/specs/prog/proofs/Base-long.tex")
    // ∧ prints as \And between \Do…\Dc and \Bo…\Bc.
    assertTrue(tex.contains("\\Fol \\Do {\\bf skip}\\Dc true \\And \\Bo {\\bf abort}\\Bc false"), tex)
    // amsmath, loaded before the macros, defines a math-only \And: the header's own replaces it
    assertTrue(tex.indexOf("\\usepackage{amsmath") < tex.indexOf("\\renewcommand{\\And}{\\ensuremath{\\wedge}\\ }"), tex)
  }
}
