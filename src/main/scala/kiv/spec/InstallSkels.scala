package kiv.spec

import kiv.fileio.Directory

/**
 * The skeleton texts of the files of a new unit: the specification (one skeleton per kind of
 * specification, using the names of the chosen used specifications), the module, the theorem
 * file and the files of patterns, formulas, declarations and configuration.
 */
object InstallSkels {

  private def names(specs: List[String]): String = specs.mkString(", ")

  /** the first used spec, or a placeholder the user has to fill in */
  private def first(specs: List[String], placeholder: String): String = specs.headOption.getOrElse(placeholder)

  def get_skel_basicspec: String =
    """specification
      |
      |  sorts ;
      |
      |  constants ;
      |
      |  functions ;
      |
      |  predicates ;
      |
      |  variables ;
      |
      |  axioms
      |
      |end specification
      |""".stripMargin

  def get_skel_enrichedspec(specs: List[String]): String =
    s"""enrich ${names(specs)} with
       |
       |  functions ;
       |
       |  predicates ;
       |
       |  variables ;
       |
       |  axioms
       |
       |end enrich
       |""".stripMargin

  def get_skel_genspec(specs: List[String]): String =
    s"""generic specification
       |
       |  parameter ${first(specs, "<parameter specification>")}
       |${if (specs.length > 1) "  using " + names(specs.tail) + "\n" else ""}
       |  target
       |
       |  sorts ;
       |
       |  functions ;
       |
       |  variables ;
       |
       |  axioms
       |
       |end generic specification
       |""".stripMargin

  def get_skel_basicdataspec(specs: List[String]): String =
    s"""data specification
       |${if (specs.nonEmpty) "  using " + names(specs) + "\n" else ""}
       |  <sort> = <constructor> ;
       |
       |  variables ;
       |
       |end data specification
       |""".stripMargin

  def get_skel_gendataspec(specs: List[String]): String =
    s"""generic data specification
       |
       |  parameter ${first(specs, "<parameter specification>")}
       |${if (specs.length > 1) "  using " + names(specs.tail) + "\n" else ""}
       |  <sort> = <constructor> ;
       |
       |  variables ;
       |
       |end generic data specification
       |""".stripMargin

  /** a complex spec: the first paramcount specs are the parameter, the others are used */
  def get_skel_complexspec(specs: List[String], paramcount: Int): String = {
    val (params, used) = specs.splitAt(paramcount)
    s"""generic data specification
       |${if (params.nonEmpty) "  parameter " + names(params) + "\n" else ""}${if (used.nonEmpty) "  using " + names(used) + "\n" else ""}
       |  <sort> = <constructor> ;
       |
       |  variables ;
       |
       |end generic data specification
       |""".stripMargin
  }

  def get_skel_actualizedspec(specs: List[String]): String =
    s"""actualize ${first(specs, "<generic specification>")} with ${names(specs.drop(1))} by morphism
       |
       |end actualize
       |""".stripMargin

  def get_skel_renamedspec(specs: List[String]): String =
    s"""rename ${first(specs, "<specification>")} by morphism
       |
       |end rename
       |""".stripMargin

  /** an instantiated spec: the first paramcount specs are parameters, then the instantiated spec and the actual specs */
  def get_skel_instantiatedspec(specs: List[String], paramcount: Int): String = {
    val (params, rest) = specs.splitAt(paramcount)
    s"""instantiate ${params.map(_ + " < ").mkString}${first(rest, "<generic specification>")} with ${names(rest.drop(1))} by mapping
       |
       |end instantiate
       |""".stripMargin
  }

  def get_skel_asmspec(specs: List[String]): String =
    s"""asm specification asm#
       |${if (specs.nonEmpty) "  using " + names(specs) + "\n" else ""}
       |  procedures step#( ; );
       |
       |  input variables ;
       |
       |  state variables ;
       |
       |  initial state true;
       |
       |  final state true;
       |
       |  asm rule step#;
       |
       |  declarations
       |    step#( ; ) { skip }
       |
       |end asm specification
       |""".stripMargin

  def get_skel_dataasmspec(specs: List[String]): String =
    s"""data asm specification
       |${if (specs.nonEmpty) "  using " + names(specs) + "\n" else ""}
       |  state variables ;
       |
       |  declarations
       |    initialization Init#(; ) { skip }
       |
       |end data asm specification
       |""".stripMargin

  def get_skel_asmrefinementspec(specs: List[String]): String =
    s"""asm refinement ${first(specs, "<abstract data asm>")} to ${specs.drop(1).headOption.getOrElse("<concrete data asm>")}
       |${if (specs.length > 2) "  using " + names(specs.drop(2)) + "\n" else ""}
       |  abstraction relation ;
       |
       |end asm refinement
       |""".stripMargin

  def get_skel_asmreductionspec(specs: List[String]): String =
    s"""asm reduction ${first(specs, "<data asm>")}
       |
       |end asm reduction
       |""".stripMargin

  def get_skel_reducedasmspec(specs: List[String]): String =
    s"""reduced data asm specification
       |  using ${first(specs, "<asm reduction>")}
       |
       |end reduced data asm specification
       |""".stripMargin

  def get_skel_asmrenamingspec(specs: List[String]): String =
    s"""rename ${first(specs, "<data asm>")}
       |
       |end rename
       |""".stripMargin

  def get_skel_automatonspec(specs: List[String]): String =
    s"""automaton specification
       |${if (specs.nonEmpty) "  using " + names(specs) + "\n" else ""}
       |  state variables ;
       |
       |  initial state ;
       |
       |  declarations
       |
       |end automaton specification
       |""".stripMargin

  def get_skel_automatonrefinement(specs: List[String]): String =
    s"""automaton refinement ${first(specs, "<abstract automaton>")} to ${specs.drop(1).headOption.getOrElse("<concrete automaton>")}
       |${if (specs.length > 2) "  using " + names(specs.drop(2)) + "\n" else ""}
       |  abstraction relation ;
       |
       |end automaton refinement
       |""".stripMargin

  /** the module skeleton for the export and the import specification (in this order) */
  def module_skel(specs: List[String]): String =
    s"""module
       |
       |  export ${first(specs, "<export specification>")}
       |
       |  import ${specs.drop(1).headOption.getOrElse("<import specification>")}
       |
       |  procedures ;
       |
       |  variables ;
       |
       |  declarations
       |
       |end module
       |""".stripMargin

  /** the theorem file of a new specification */
  def spec_sequents_skel(spec_name: String, dir: Directory): String =
    s"""lemmas
       |
       |""".stripMargin

  /** the theorem file of a new module */
  def mod_sequents_skel[A](mod_name: A, dir: Directory): String =
    s"""lemmas
       |
       |""".stripMargin

  def patterns_skel(dir: Directory): String =
    """patterns
      |
      |""".stripMargin

  /** the formula and declaration files start empty: the user enters formulas and declarations there */
  def fmas_skel: String = "\n"

  def decls_skel: String = "\n"

  /** the configuration files of a unit and of a project start without entries */
  def config_unit_skel: String = "\n"

  def config_project_skel: String = "\n"
}
