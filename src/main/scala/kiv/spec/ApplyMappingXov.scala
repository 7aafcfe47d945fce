/*
 * Looks up the variables a variable maps to in the Sigmap, throwing a Typeerror when it has no
 * entry; apply_mapping_xov requires exactly one.
 */
package kiv.spec

import kiv.expr.Xov
import kiv.printer.Prettyprint.xpp
import kiv.util.Typeerror

trait ApplyMappingXov { this: Xov =>

  def ap_hmap_xov(hmap : Sigmap) : List[Xov] = {
    val optmappedv = hmap.get(this)
    if(optmappedv.nonEmpty) optmappedv.get
    else throw Typeerror("Variable " + xpp(this) + " not mapped")
  }

  def apply_mapping_xov(hmap : Sigmap) : Xov = {
    ap_hmap_xov(hmap) match {case List(r) => r
      case _ => throw Typeerror("todo")}
  }
}
