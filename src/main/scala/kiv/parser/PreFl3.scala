    /*
     * Parser node of two expression lists around a meta-variable; only its locations include the
     * meta-variable's position.
     */
    package kiv.parser

    import scala.language.postfixOps

    case class PreFl3(patfmalist1: List[PreExpr],
                      flmv: PreFlmv,
                      patfmalist2: List[PreExpr]) extends PreFl {

      /**
       * Locations follow source order: first list, then flmv.loc, then second list.
       */
      override def locations = (patfmalist1 flatMap (_ locations)) ++ (flmv.loc :: (patfmalist2 flatMap (_ locations)))

      /**
       * The meta-variable carries no expressions, so only the two lists contribute.
       */
      def getAllPreExprs = patfmalist1 ++ patfmalist2
      
      def progTokens = (patfmalist1 ::: patfmalist2) flatMap (_ progTokens)
      def labelTokens = (patfmalist1 ::: patfmalist2) flatMap (_ labelTokens)
      def keywordTokens = (patfmalist1 ::: patfmalist2) flatMap (_ keywordTokens)
    }
