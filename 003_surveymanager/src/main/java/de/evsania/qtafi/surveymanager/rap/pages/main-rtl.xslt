<?xml version="1.0" encoding="UTF-8"?>
<!-- The editor's preview of a QML questionnaire (EditorPage): an HTML fragment in which every page
     and question carries its uid (clicks and scrollTo use it). Input fields are qtafi:* elements
     with a size, turned into inputs by QuestionDBImpl.postProcessToHtml.
     The same as main.xslt but right-to-left (a codebook with pagedir="rtl"). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:qtafi="urn:qtafi">
  <xsl:output method="xml" omit-xml-declaration="yes"/>
  <xsl:param name="cid"/>

  <xsl:template match="/">
    <div class="questionnaire" dir="rtl">
      <xsl:apply-templates select="qtafi/codebook/Head"/>
      <xsl:apply-templates select="qtafi/codebook/Page"/>
      <xsl:apply-templates select="qtafi/codebook/Foot"/>
    </div>
  </xsl:template>

  <xsl:template match="Head|Page|Foot">
    <div class="page" uid="{@uid}">
      <h4 class="text-muted"><xsl:value-of select="local-name()"/><xsl:if test="self::Page"><xsl:text> </xsl:text><xsl:number/></xsl:if></h4>
      <xsl:apply-templates select="children/*"/>
    </div>
  </xsl:template>

  <!-- one question; the line break keeps the div from being written as <div/> -->
  <xsl:template match="children/*">
    <div class="question1 {local-name()}" uid="{@uid}">
      <xsl:apply-templates select="." mode="q"/>
      <xsl:text>&#10;</xsl:text>
    </div>
  </xsl:template>

  <xsl:template name="head">
    <p><xsl:if test="string(number)"><b><xsl:value-of select="number"/></b><xsl:text> </xsl:text></xsl:if><xsl:copy-of select="text/node()"/><xsl:text> </xsl:text></p>
    <xsl:if test="moretext/node()"><p><i><xsl:copy-of select="moretext/node()"/></i></p></xsl:if>
  </xsl:template>

  <xsl:template match="*" mode="q"><xsl:call-template name="head"/></xsl:template>

  <xsl:template match="HL" mode="q">
    <h3><xsl:value-of select="number"/><xsl:text> </xsl:text><xsl:copy-of select="text/node()"/></h3>
    <xsl:if test="moretext/node()"><p><i><xsl:copy-of select="moretext/node()"/></i></p></xsl:if>
  </xsl:template>

  <xsl:template match="CV" mode="q">
    <xsl:call-template name="head"/>
    <xsl:choose>
      <xsl:when test="layout/@inputStyle = 'pulldown'">
        <select><option><xsl:text> </xsl:text></option><xsl:for-each select="value"><option><xsl:value-of select="."/></option></xsl:for-each></select>
      </xsl:when>
      <xsl:otherwise>
        <xsl:for-each select="value"><div><qtafi:CV size="0"/><xsl:text> </xsl:text><xsl:copy-of select="node()"/></div></xsl:for-each>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <xsl:template match="MD" mode="q">
    <xsl:call-template name="head"/>
    <xsl:for-each select="variable"><div><qtafi:MD size="0"/><xsl:text> </xsl:text><xsl:copy-of select="node()"/></div></xsl:for-each>
  </xsl:template>

  <!-- a rating: one row per variable, one column per value -->
  <xsl:template match="OR" mode="q">
    <xsl:call-template name="head"/>
    <table class="table">
      <tr><th><xsl:text> </xsl:text></th><xsl:for-each select="value"><th><xsl:copy-of select="node()"/><xsl:text> </xsl:text></th></xsl:for-each></tr>
      <xsl:for-each select="variable">
        <tr>
          <td><xsl:copy-of select="node()"/><xsl:text> </xsl:text></td>
          <xsl:for-each select="../value"><td><qtafi:OR size="0"/></td></xsl:for-each>
        </tr>
      </xsl:for-each>
    </table>
  </xsl:template>

  <xsl:template match="TE|ME|DATE" mode="q">
    <xsl:call-template name="head"/>
    <xsl:variable name="size">
      <xsl:choose>
        <xsl:when test="self::DATE">10</xsl:when>
        <xsl:when test="layout/@inputSize"><xsl:value-of select="layout/@inputSize"/></xsl:when>
        <xsl:when test="self::ME">2</xsl:when>
        <xsl:otherwise>20</xsl:otherwise>
      </xsl:choose>
    </xsl:variable>
    <xsl:for-each select="variable">
      <div><xsl:copy-of select="node()"/><xsl:text> </xsl:text>
        <xsl:choose>
          <xsl:when test="../self::ME"><qtafi:ME size="{$size}"/></xsl:when>
          <xsl:otherwise><qtafi:TE size="{$size}"/></xsl:otherwise>
        </xsl:choose>
      </div>
    </xsl:for-each>
  </xsl:template>

  <xsl:template match="IMAGE" mode="q"><xsl:copy-of select="code/node()"/></xsl:template>

  <xsl:template match="XHTML" mode="q"><xsl:call-template name="head"/><xsl:copy-of select="code/node()"/></xsl:template>

  <!-- raw markup is for the page head: shown by its id only -->
  <xsl:template match="RAW" mode="q"><p class="text-muted">RAW <xsl:value-of select="@id"/></p></xsl:template>

  <xsl:template match="ProgressBar" mode="q"><progress value="1" max="2">1/2</progress></xsl:template>

  <xsl:template match="LOGIN" mode="q">
    <xsl:call-template name="head"/>
    <qtafi:PIN size="0"/><xsl:text> </xsl:text>
    <button type="button"><xsl:value-of select="layout/@loginButtonLabel"/><xsl:if test="not(layout/@loginButtonLabel)">Login</xsl:if></button>
  </xsl:template>

  <xsl:template match="NavigationButton" mode="q">
    <button type="button"><xsl:value-of select="layout/@navigationButtonPrevious"/><xsl:if test="not(layout/@navigationButtonPrevious)">Back</xsl:if></button>
    <xsl:text> </xsl:text>
    <button type="button"><xsl:value-of select="layout/@navigationButtonNext"/><xsl:if test="not(layout/@navigationButtonNext)">Next</xsl:if></button>
  </xsl:template>
</xsl:stylesheet>
