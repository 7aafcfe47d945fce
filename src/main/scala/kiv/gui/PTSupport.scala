package kiv.gui

import scala.collection.immutable.List

/**
 * The default has null nodes and lastpos with empty lists, so readers must handle null.
 */
object PTSupport { def default_support = new PTSupport(null,Nil,null,Nil) }

class PTSupport(var nodes : PTNode, //topnode tree
                var poslist : List[(Int, Int, PTNode)], //tree: List[(x-pos,y-pos,node)]
                var lastpos : (Int, Int, PTNode), //last highlighted node
                var treepath : List[Int] //treepath for proof display
                 ) extends kiv.util.KivType
