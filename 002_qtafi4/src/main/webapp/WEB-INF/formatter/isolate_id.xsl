<?xml version="1.0" encoding="UTF-8"?>
<!-- The element whose id is element-id, for an asynchronous request. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" omit-xml-declaration="yes"/>
  <xsl:param name="element-id"/>
  <xsl:template match="/"><xsl:copy-of select="(//*[@id = $element-id])[1]"/></xsl:template>
</xsl:stylesheet>
