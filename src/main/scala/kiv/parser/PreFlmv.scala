    /*
     * Leaf node for a formula-list meta-variable: it holds no expressions or tokens and reports
     * only its own location.
     */
    package kiv.parser

    import kiv.mvmatch._

    case class PreFlmv(flmv: Flmv, loc: Location) extends PreFl with PreMetaVariable {
      override def locations = List(loc)

      def getAllPreExprs: List[PreExpr] = List()
      
      def progTokens: List[StringAndLocation] = List()
      def labelTokens: List[PreLabelToken] = List()
      def keywordTokens: List[StringAndLocation] = List()
      
      /**
       * Pairs the meta-variable's symbol name with this node's location.
       */
      def nameloc = StringAndLocation(flmv.entrysym.name, loc) 
    }
