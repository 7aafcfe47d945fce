/*
 * Rejects export specs whose data types have constructors of non-first-order type, then returns
 * the spec unchanged when free data types are supported. Otherwise it moves every data type's
 * sorts and operations into the uninterpreted lists and prepends any constructor cut axioms to the
 * first lemma base.
 */
package kiv.smt

import kiv._

object FreeDatatypeConverter {

  def apply(spec: ExportSpec, freeDatatypesSupported: Boolean) : ExportSpec = {
    val dtsWithHOL = spec.dataTypes.map(dt => {
      // A data type counts as higher-order as soon as one of its constructors has a
      // non-first-order type.
      val holConstructors = dt.constructorlist.filter(c => !ToolBox.isFOL(c.constrop.typ))
      if(holConstructors.isEmpty) None
      else Some(dt)
    }).flatten

    if(dtsWithHOL.nonEmpty)
      // The message lists the sorts of every offending data type.
      throw new NotImplementedError("Data types with higher-order fields are not supported: " +
        dtsWithHOL.map(_.sortlist).flatten)


    if(freeDatatypesSupported) {
      spec
    } else {

      assert(false)

      val addSorts = spec.dataTypes.map(_.sortlist).flatten
      val addOps = spec.dataTypes.map(_.getOps).flatten

      val constrcutAxioms =
        if (config.smt.generateConstructorCutAxioms)
          spec.dataTypes.flatMap(ToolBox.generateConstructorCutAxiom)
        else Nil

      // Add constructor cut axioms
      val topSbase = spec.allspecbases.head
      val topIbase = topSbase.speclbbases.head
      val topBase = topIbase.instlbbase
      // Only the head spec base and its head lemma base are rebuilt; the tails are kept. Empty
      // lists fail on head.
      val convtopBase = topBase.copy(thelemmas = constrcutAxioms ::: topBase.thelemmas)
      val convtopIbase = topIbase.copy(instlbbase = convtopBase)
      val speclemmabase = topSbase.copy(speclbbases = convtopIbase :: topSbase.speclbbases.tail)
      val convSpecbases = speclemmabase :: spec.allspecbases.tail

      spec.copy(allspecbases = convSpecbases,
        uninterpretedSorts = spec.uninterpretedSorts ++ addSorts,
        uninterpretedOps = spec.uninterpretedOps ++ addOps,
        dataTypes = Nil)
    }
  }
}
