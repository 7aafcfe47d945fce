package kiv.project

import kiv.communication._
import kiv.testing.EngineDriver._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class ReloadRenameJobsTest {

  def dvg: Devgraph = devinfo.get.devinfodvg

  /** The spec files written first (Create keeps them), then created and installed in this order. */
  def install(specs: (String, String)*): String = {
    val p = newProject("reloadrename")
    for ((name, text) <- specs) {
      writeFile(s"?/$p/specs/$name/specification.utf8", text)
      send(CreateSpecificationCommand(), "Specification" -> Text(name), "Specification Type" -> Pick("basic specification")).assertOk()
      send(InstallUnitCommand(Specname(name))).assertOk()
    }
    p
  }

  @Test
  def theObligationOfAnActualizedSpecIsOverTheActualSymbols(): Unit = {
    val natWithPos = natSpec.replace("  variables", "  predicates pos : nat;\n  variables")
    install("nat" -> natWithPos,
      "elem" -> "specification\n  sorts elem;\n  constants e0 : elem;\n  predicates p : elem;\n  axioms\n    p-e0 : ¬ p(e0);\nend specification\n",
      "twice" -> "generic specification\n  parameter elem\n  target\n  functions twice : elem → elem;\nend generic specification\n",
      "acttwice" -> "actualize twice with nat by morphism\n  elem → nat;\n  e0 → zero;\n  p → pos;\nend actualize\n")
    send(WorkOnSpecificationCommand(), "Work on" -> Pick("acttwice")).assertOk()
    // the parameter's axiom ¬ p(e0) renamed into nat's symbols
    val vc = kiv.printer.Prettyprint.pp(devinfo.get.devinfobase.thelemmas.find(_.lemmaname == "vc-1").get.thelemma)
    assertTrue(vc.contains("pos(zero)"), vc)
    val names = dvg.get_spec_dvg("acttwice").specsignature.oplist.map(_.opsym.name)
    assertEquals(List("zero", "succ", "pos", "twice"), names)
  }

  def theorems(r: Result, unit: String): List[String] =
    r.events.collect { case UpdateTheorembaseEvent(u, ls) if u.name == unit => ls.map(_.lemmaname) }.last

  @Test
  def specificationReloadInTheProjectAsksWhichAndTakesTheNewAxiom(): Unit = {
    val p = install("nat" -> natSpec)
    writeFile(s"?/$p/specs/nat/specification.utf8", natSpec.replace("end specification", "  axioms\n    zero-succ : zero ≠ succ(n);\nend specification"))
    send(ReloadSpecificationCommand(), "Reload which" -> Cancel)
    assertEquals(Nil, dvg.get_spec_dvg("nat").axiomlist)
    send(ReloadSpecificationCommand(), "Reload which" -> Pick("nat"), "theorem base" -> Yes).assertOk()
    assertEquals(List("zero-succ"), theorems(send(WorkOnSpecificationCommand(), "Work on" -> Pick("nat")).assertOk(), "nat"))
  }

  @Test
  def moduleRenameRenamesItsNodeAndDirectory(): Unit = {
    val p = install("nat" -> natSpec, "natdouble" -> "enrich nat with\n  functions double : nat → nat;\nend enrich\n")
    send(CreateModuleCommand(), "Module" -> Text("dbl"),
      "nodes" -> Nodes(Specname("natdouble")), "nodes" -> Nodes(Specname("nat"))).assertOk()
    writeFile(s"?/$p/mods/dbl/module.utf8", "module\n  export natdouble\n  import nat\n  procedures double#(nat; ; nat);\n" +
      "  by mapping\n    double → double#;\n  declarations\n    double#(m; ; n) { n := m }\nend module\n")
    send(InstallModuleCommand()).assertOk()
    send(RenameModuleCommand(), "Rename which" -> Pick("dbl"), "Rename" -> Text("dbl2")).assertOk()
    assertEquals(List("dbl2"), dvg.devmodnames)
    assertTrue(path(s"?/$p/mods/dbl2/module.utf8").toFile.exists)
    assertFalse(path(s"?/$p/mods/dbl").toFile.exists)
    val r = send(WorkOnModuleCommand(), "Work on" -> Pick("dbl2")).assertOk()
    assertEquals(Modulename("dbl2"), devinfo.get.devinfocurrentunit)
    assertTrue(theorems(r, "dbl2").contains("double#"), theorems(r, "dbl2").toString)
  }
}
