<?xml version="1.0" encoding="UTF-8"?>
<!-- The page the Preprocessor kept (Head, Page, Foot of the codebook) as the form qtafi2.
     urn:qtafi elements are filled in by the postprocessor; page -9 is the login page.
     The same as main.xsl (read without a base, so it cannot include it) but right-to-left. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:qtafi="urn:qtafi" exclude-result-prefixes="qtafi">
  <xsl:output method="xml" omit-xml-declaration="yes"/>
  <xsl:param name="locale"/>
  <xsl:param name="mode"/>
  <xsl:param name="action-path"/>
  <xsl:param name="max-page" select="1"/>
  <xsl:param name="page" select="1"/>
  <xsl:variable name="login" select="$page = -9"/>

  <xsl:template match="/">
    <div class="qtafi" dir="rtl" lang="{$locale}">
      <form name="qtafi2" id="qtafi2" method="post" action="{$action-path}">
        <!-- a query string makes the post a login -->
        <xsl:if test="$login"><xsl:attribute name="action"><xsl:value-of select="$action-path"/>?login</xsl:attribute></xsl:if>
        <input type="hidden" name="__page" value="{$page}"/>
        <input type="hidden" name="__requestpage" value="{$page + 1}"/>
        <xsl:apply-templates select="qtafi/codebook/Head/children/*"/>
        <xsl:apply-templates select="qtafi/codebook/Page/children/*"/>
        <xsl:apply-templates select="qtafi/codebook/Foot/children/*"/>
        <xsl:choose>
          <xsl:when test="not($login)"><xsl:call-template name="navigation"/></xsl:when>
          <xsl:when test="not(//LOGIN)"><xsl:call-template name="login"/></xsl:when>
        </xsl:choose>
      </form>
    </div>
  </xsl:template>

  <!-- one question; the line break keeps the div from being written as <div/> -->
  <xsl:template match="children/*">
    <div class="question {local-name()}">
      <xsl:copy-of select="@id"/>
      <xsl:apply-templates select="." mode="q"/>
      <xsl:for-each select="filter/importfiltervariable"><qtafi:HIDDEN variable="{@name}"/></xsl:for-each>
      <xsl:text>&#10;</xsl:text>
    </div>
    <xsl:apply-templates select="filter[../@id][*/@runat = 'client']"/>
  </xsl:template>

  <xsl:template name="head">
    <p class="text">
      <xsl:if test="string(number)"><b><xsl:value-of select="number"/></b><xsl:text> </xsl:text></xsl:if>
      <xsl:copy-of select="text/node()"/><xsl:text> </xsl:text>
    </p>
    <xsl:if test="moretext/node()"><p class="moretext"><xsl:copy-of select="moretext/node()"/></p></xsl:if>
  </xsl:template>

  <xsl:template match="*" mode="q"/>

  <xsl:template match="HL" mode="q">
    <h2><xsl:value-of select="number"/><xsl:text> </xsl:text><xsl:copy-of select="text/node()"/></h2>
    <xsl:if test="moretext/node()"><p class="moretext"><xsl:copy-of select="moretext/node()"/></p></xsl:if>
  </xsl:template>

  <xsl:template match="CV" mode="q">
    <xsl:call-template name="head"/>
    <xsl:choose>
      <!-- the editor's "Pull-down list"; the empty option is no answer -->
      <xsl:when test="layout/@inputStyle = 'pulldown'">
        <qtafi:CV type="pulldown" variable="{variable/@name}"><option value="-9" label=""/><xsl:for-each select="value"><option value="{@key}" label="{normalize-space(.)}"/></xsl:for-each></qtafi:CV>
      </xsl:when>
      <xsl:otherwise>
        <xsl:for-each select="value">
          <label><qtafi:CV variable="{../variable/@name}" value="{@key}"/><xsl:text> </xsl:text><xsl:copy-of select="node()"/></label><br/>
        </xsl:for-each>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <xsl:template match="MD" mode="q">
    <xsl:call-template name="head"/>
    <xsl:for-each select="variable">
      <label><qtafi:MD variable="{@name}"/><xsl:text> </xsl:text><xsl:copy-of select="node()"/></label><br/>
    </xsl:for-each>
  </xsl:template>

  <!-- a rating: one row per variable, one column per value -->
  <xsl:template match="OR" mode="q">
    <xsl:call-template name="head"/>
    <table class="OR">
      <tr><th><xsl:text> </xsl:text></th><xsl:for-each select="value"><th><xsl:copy-of select="node()"/><xsl:text> </xsl:text></th></xsl:for-each></tr>
      <xsl:for-each select="variable">
        <xsl:variable name="v" select="@name"/>
        <tr>
          <td><xsl:copy-of select="node()"/><xsl:text> </xsl:text></td>
          <xsl:for-each select="../value"><td><qtafi:OR variable="{$v}" value="{@key}"/></td></xsl:for-each>
        </tr>
      </xsl:for-each>
    </table>
  </xsl:template>

  <xsl:template match="ME|TE|DATE" mode="q">
    <xsl:call-template name="head"/>
    <xsl:for-each select="variable">
      <xsl:variable name="type">
        <xsl:choose>
          <xsl:when test="../self::ME">ME</xsl:when>
          <xsl:when test="../layout/@inputLines &gt; 1">TL</xsl:when>
          <xsl:otherwise>TE</xsl:otherwise>
        </xsl:choose>
      </xsl:variable>
      <label><xsl:copy-of select="node()"/><xsl:text> </xsl:text>
        <xsl:element name="qtafi:{$type}" namespace="urn:qtafi">
          <xsl:attribute name="variable"><xsl:value-of select="@name"/></xsl:attribute>
          <xsl:for-each select="../layout/@inputSize"><xsl:attribute name="size"><xsl:value-of select="."/></xsl:attribute></xsl:for-each>
          <xsl:for-each select="../layout/@inputLines"><xsl:attribute name="height"><xsl:value-of select="."/></xsl:attribute></xsl:for-each>
          <xsl:if test="../self::DATE"><xsl:attribute name="size">10</xsl:attribute><xsl:attribute name="class">date</xsl:attribute></xsl:if>
          <!-- enable_if in the filter becomes a script (PostprocessorNodeUtils) -->
          <xsl:copy-of select="../filter"/>
        </xsl:element>
      </label><br/>
    </xsl:for-each>
  </xsl:template>

  <xsl:template match="IMAGE|RAW" mode="q"><xsl:copy-of select="code/node()"/></xsl:template>

  <xsl:template match="XHTML" mode="q"><xsl:call-template name="head"/><xsl:copy-of select="code/node()"/></xsl:template>

  <xsl:template match="LANG" mode="q"><xsl:call-template name="head"/><qtafi:LANG/></xsl:template>

  <xsl:template match="ProgressBar" mode="q">
    <progress value="{$page}" max="{$max-page}"><xsl:value-of select="concat($page, '/', $max-page)"/></progress>
  </xsl:template>

  <xsl:template match="LOGIN" mode="q">
    <xsl:if test="$login"><xsl:call-template name="head"/><xsl:call-template name="login"/></xsl:if>
  </xsl:template>

  <xsl:template name="login">
    <div class="login">
      <qtafi:ERROR><message>Wrong PIN, please try again.</message></qtafi:ERROR>
      <!-- URL and URLBASE64 log in by the link (index.qml?<pin>) alone -->
      <xsl:if test="$mode != 'URL' and $mode != 'URLBASE64'">
        <xsl:if test="$mode != 'OPEN' and $mode != 'COOKIE'"><qtafi:PIN/></xsl:if>
        <xsl:variable name="label" select="//LOGIN/layout/@loginButtonLabel"/>
        <input type="submit" value="{$label}"><xsl:if test="not($label)"><xsl:attribute name="value">Login</xsl:attribute></xsl:if></input>
      </xsl:if>
      <xsl:text>&#10;</xsl:text>
    </div>
  </xsl:template>

  <!-- Next posts __requestpage = page + 1 (also on Enter), Back sets page - 1 first -->
  <xsl:template name="navigation">
    <xsl:variable name="back" select="//NavigationButton/layout/@navigationButtonPrevious"/>
    <xsl:variable name="next" select="//NavigationButton/layout/@navigationButtonNext"/>
    <div class="navigation">
      <input type="submit" value="{$next}"><xsl:if test="not($next)"><xsl:attribute name="value">Next</xsl:attribute></xsl:if></input>
      <xsl:if test="$page &gt; 1">
        <input type="button" value="{$back}" onclick="this.form.__requestpage.value='{$page - 1}'; this.form.submit();">
          <xsl:if test="not($back)"><xsl:attribute name="value">Back</xsl:attribute></xsl:if>
        </input>
      </xsl:if>
    </div>
  </xsl:template>

  <!-- a filter on a variable of this page (runat="client", FilterSwitch) shows or hides the
       question as the answer changes; first match wins, as in CodebookFilter.evalFilter -->
  <xsl:template match="filter">
    <xsl:variable name="tests" select="*[@runat = 'client']"/>
    <script>
      <xsl:text>(function () { var show = function () { </xsl:text>
      <xsl:for-each select="$tests">
        <xsl:variable name="fn">
          <xsl:choose>
            <xsl:when test="translate(@operator, 'is_not', 'IS_NOT') = 'IS_NOT'">not_equals</xsl:when>
            <xsl:otherwise>equals</xsl:otherwise>
          </xsl:choose>
        </xsl:variable>
        <xsl:value-of select="concat('if (', $fn, '(document.qtafi2[&quot;', @variable, '&quot;].value, &quot;', @value, '&quot;)) return ', boolean(self::show_if or self::use_if), '; ')"/>
      </xsl:for-each>
      <xsl:value-of select="concat('return ', boolean($tests[last()][self::hide_if or self::ignore_if]), '; };')"/>
      <xsl:value-of select="concat(' var l = {notifyVariableChanged: function () { document.getElementById(&quot;', ../@id, '&quot;).style.display = show() ? &quot;&quot; : &quot;none&quot;; }};')"/>
      <xsl:for-each select="$tests"><xsl:value-of select="concat(' attachVariableListener(&quot;', @variable, '&quot;, l);')"/></xsl:for-each>
      <xsl:text> })();</xsl:text>
    </script>
  </xsl:template>
</xsl:stylesheet>
