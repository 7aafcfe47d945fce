<?xml version="1.0" encoding="UTF-8"?>
<!-- The stylesheet of the pages that Project > Export to HTML writes (written beside them as
     <unit>.xsl): a specification (SPEC) or module (MODULE) with its text, its statistic and its
     theorem base. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8" indent="no"/>

  <xsl:template match="/SPEC|/MODULE">
    <html>
      <head><title><xsl:value-of select="@name"/></title></head>
      <body>
        <h1><xsl:value-of select="@name"/></h1>
        <xsl:copy-of select="TEXT/node()"/>
        <xsl:apply-templates select="STATISTIC"/>
        <xsl:apply-templates select="LEMMABASE"/>
      </body>
    </html>
  </xsl:template>

  <xsl:template match="STATISTIC">
    <h2>Statistic</h2>
    <p><xsl:value-of select="@theorems"/> theorems, <xsl:value-of select="@proved"/> proved,
       <xsl:value-of select="@axioms"/> axioms, <xsl:value-of select="@interactions"/> interactions,
       <xsl:value-of select="@steps"/> steps</p>
  </xsl:template>

  <xsl:template match="LEMMABASE">
    <h2>Theorems</h2>
    <table border="1">
      <tr><th>Name</th><th>State</th><th>Goal</th></tr>
      <xsl:for-each select="LEMMAINFO">
        <tr>
          <td><xsl:value-of select="LEMMANAME"/></td>
          <td><xsl:value-of select="@state"/></td>
          <td><pre><xsl:value-of select="LEMMAGOAL"/></pre></td>
        </tr>
      </xsl:for-each>
    </table>
  </xsl:template>
</xsl:stylesheet>
