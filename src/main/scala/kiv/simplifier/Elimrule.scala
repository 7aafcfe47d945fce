package kiv.simplifier
import kiv.expr.{Expr, Xov}
import kiv.lemmabase.Lemmainfo0
import kiv.util.KivType

/* Multiple elim rules for a var with a certain type. */
case class Elimrule(elimlemmainfo : Lemmainfo0,
		    elimtermlist : List[Expr],
		    elimtermvarlist : List[Xov],
		    elimvarlist : List[Xov],
		    elimspecname : String,
		    elimspecinst : String) extends KivType {
  def localp = elimspecname == ""

}
