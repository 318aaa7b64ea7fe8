<?xml version="1.0" encoding="UTF-8"?>
<!-- Page 1 is the welcome page with the login; the questions follow on pages 2 and 3. -->
<qtafi xmlns:qtafi="urn:qtafi">
  <codebook>
    <Head id="head"><children>
      <RAW id="style"><code><link rel="stylesheet" href="style.css"/></code></RAW>
    </children></Head>
    <Page><children>
      <HL id="title"><text>Coffee survey</text></HL>
      <XHTML id="intro"><text>Thank you for taking part.</text><code><p>There are two short pages of questions.</p></code></XHTML>
      <LOGIN id="login"><text>Please enter your PIN (demo1 or demo2).</text><layout loginButtonLabel="Start"/></LOGIN>
    </children></Page>
    <Page><children>
      <ProgressBar id="progress1"/>
      <CV id="coffee"><number>1</number><text>Do you drink coffee?</text>
        <value key="1">Yes</value><value key="2">No</value><variable name="coffee"/></CV>
      <!-- coffee is on this page, so the filter runs in the browser -->
      <ME id="cups"><number>2</number><text>How many cups a day?</text><variable name="cups">cups</variable>
        <layout inputSize="2"/><filter><show_if variable="coffee" value="1"/></filter></ME>
      <MD id="drinks"><number>3</number><text>What else do you drink?</text>
        <variable name="tea">Tea</variable><variable name="water">Water</variable><variable name="juice">Juice</variable></MD>
      <NavigationButton id="nav"><layout navigationButtonNext="Next" navigationButtonPrevious="Back"/></NavigationButton>
    </children></Page>
    <Page><children>
      <ProgressBar id="progress2"/>
      <HL id="thanks"><text>Almost done, <qtafi:VAR variable="coffee" usevaluemap="true"><value key="1">coffee drinker</value><value key="2">tea drinker</value></qtafi:VAR>.</text></HL>
      <!-- an answer of an earlier page: the filter runs on the server -->
      <TE id="favourite"><number>4</number><text>Which coffee do you like best?</text><variable name="favourite"/>
        <layout inputSize="30"/><filter><show_if variable="coffee" value="1" runat="server"/></filter></TE>
      <OR id="rating"><number>5</number><text>How do you rate our café?</text>
        <value key="1">poor</value><value key="2">fair</value><value key="3">good</value>
        <variable name="taste">Taste</variable><variable name="price">Price</variable></OR>
      <DATE id="visit"><number>6</number><text>When did you last visit us?</text><variable name="visit">Date</variable></DATE>
      <TE id="comment"><number>7</number><text>Anything else?</text><variable name="comment"/><layout inputLines="3"/></TE>
      <NavigationButton id="nav2"><layout navigationButtonNext="Save" navigationButtonPrevious="Back"/></NavigationButton>
    </children></Page>
  </codebook>
</qtafi>
