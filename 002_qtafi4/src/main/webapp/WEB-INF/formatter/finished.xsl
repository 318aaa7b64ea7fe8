<?xml version="1.0" encoding="UTF-8"?>
<!-- The page of a project whose end date has passed. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" omit-xml-declaration="yes"/>
  <xsl:template match="/">
    <div class="qtafi finished">
      <p>This survey has ended. Thank you for your interest.</p>
    </div>
  </xsl:template>
</xsl:stylesheet>
