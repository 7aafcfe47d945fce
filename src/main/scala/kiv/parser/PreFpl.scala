    /*
     * Parameter list split into value, var and out parameters; locations and expressions are
     * gathered from all three lists in that order.
     */
    package kiv.parser

    import scala.language.postfixOps

    case class PreFpl(fvalueparams: List[PreAnyXov],
                      fvarparams: List[PreAnyXov],
                      foutparams: List[PreAnyXov]) extends SourceLocation with ExtractPreExprs {
      override def locations = (fvalueparams ++ fvarparams ++ foutparams) flatMap (_ locations)

      def getAllPreExprs: List[PreExpr] = fvalueparams ++ fvarparams ++ foutparams
    }
