<?xml version="1.0" encoding="UTF-8"?>
<!-- The default skin of XML forms: the form as a plain HTML form, one labelled text input per field. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" indent="no" omit-xml-declaration="yes"/>
  <xsl:template match="/form">
    <form name="{@name}" id="{@id}" action="{@action}" method="{@method}">
      <xsl:for-each select="field">
        <div>
          <label for="{@name}"><xsl:value-of select="@name"/></label>
          <input type="text" name="{@name}" id="{@name}">
            <xsl:if test="@required = 'true'"><xsl:attribute name="required">required</xsl:attribute></xsl:if>
          </input>
        </div>
      </xsl:for-each>
    </form>
  </xsl:template>
</xsl:stylesheet>
