/*
 * Models a proof comment as either plain Text or a Cosicomment holding text, a History, a
 * Goalinfo, a flag and Trees. Accessors other than vars, textp and cosicommentp throw Typeerror
 * unless a subclass overrides them, so callers check textp or cosicommentp first.
 */
package kiv.proof

import kiv.util._
import kiv.expr.Xov
import kiv.command.TreecommentComment
import kiv.lemmabase.RenameLemmasComment

sealed abstract class Comment extends KivType with
TreecommentComment with RenameLemmasComment {
    def vars : List[Xov]
    def textp : Boolean = false
    def cosicommentp : Boolean = false
    // The error names the concrete class, e.g. calling string on a Cosicomment reports
    // "Cosicomment.string undefined".
    def string : String = throw Typeerror(List(simpleClassName + ".string undefined"))
    def comhist : History = throw Typeerror(List(simpleClassName + ".comhist undefined"))
    def cominfo : Goalinfo =
        throw Typeerror(List(simpleClassName + ".cominfo undefined"))
    def comtreesp : Boolean =
        throw Typeerror(List(simpleClassName + ".comtreesp undefined"))
    def comtrees : List[Tree]=  throw Typeerror(List(simpleClassName + ".comtrees undefined"))
    def comtext : String =
        throw Typeerror(List(simpleClassName + ".comtext undefined"))
}

case class Text(override val string : String)  extends Comment {
    override def textp = true
    override def vars : List[Xov] = List()
}

case class Cosicomment(override val comtext : String,
                       override val comhist : History,
                       override val cominfo : Goalinfo,
                       override val comtreesp : Boolean,
                       override val comtrees : List[Tree]) extends Comment{
    override def cosicommentp = true
    /**
     * The variables come from the rule argument recorded in the comment's history.
     */
    override def vars = comhist.histrulearg.vars
}
