package kiv.spec

import kiv.expr.Op

trait SplitspecDatasortdef { this: Datasortdef =>

  /** the operations the data sort definition introduces (of all its constructor definitions) */
  def datasortdef_ops: List[Op] = constructordeflist.flatMap(_.constructordef_ops).distinct
}
