    /*
     * Parser node holding one expression list; each accessor concatenates its elements' results in
     * list order.
     */
    package kiv.parser

    import scala.language.postfixOps

    case class PreFl1(patfmalist1: List[PreExpr]) extends PreFl {

      /**
       * An empty list yields no locations.
       */
      override def locations = patfmalist1 flatMap (_ locations)  

      def getAllPreExprs = patfmalist1
      
      def progTokens = patfmalist1 flatMap (_ progTokens)
      def labelTokens = patfmalist1 flatMap (_ labelTokens)
      def keywordTokens = patfmalist1 flatMap (_ keywordTokens)
    }
