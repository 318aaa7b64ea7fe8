/*
 * Edits one survey question in a JFace dialog: a form whose rows depend on the question's type
 * string, and a second tab for its display filter that is built on first use. createDialogArea
 * picks the input helpers for the type. Each helper keeps its widget in a field, and values with
 * no field of their own are saved by OKListener closures registered while the form is built.
 * okPressed copies the fields into the same Question object, applies the category and variable
 * tables and runs the listeners in registration order. Only then does it check the id and the
 * question's validity, and it closes the dialog only when every check passes. Input widgets follow
 * mayChange, which combines the readonly flag with the question's protection and the caller's
 * project role.
 */
package de.evsania.qtafi.surveymanager.rap.pages;

import de.evsania.qtafi.surveymanager.auth.Account;
import de.evsania.qtafi.surveymanager.lang.Messages;
import de.evsania.qtafi.surveymanager.model.Project;
import de.evsania.qtafi.surveymanager.rap.UIPages;
import de.evsania.qtafi.surveymanager.rap.composites.HTMLComposite;
import de.evsania.qtafi.surveymanager.util.DbHelpers;
import de.evsania.qtafi.surveymanager.util.InlineInputParser;
import de.evsania.qtafi.surveymanager.util.SessionResource;
import de.branolix.qtafi4.db.NodeFilter;
import de.branolix.qtafi4.model.Filter;
import de.branolix.qtafi4.model.FilterRoot;
import de.branolix.qtafi4.model.IdInfo;
import de.branolix.qtafi4.model.Question;
import de.branolix.qtafi4.model.UIDInfo;
import de.branolix.qtafi4.model.Value;
import de.branolix.qtafi4.model.Variable;
import de.branolix.qtafi4.tree.TreeNode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.shiro.SecurityUtils;
import org.basex.util.Base64;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.rap.fileupload.DiskFileUploadReceiver;
import org.eclipse.rap.fileupload.FileDetails;
import org.eclipse.rap.fileupload.FileUploadEvent;
import org.eclipse.rap.fileupload.FileUploadHandler;
import org.eclipse.rap.fileupload.FileUploadListener;
import org.eclipse.rap.rwt.service.ServerPushSession;
import org.eclipse.rap.rwt.widgets.FileUpload;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * The Question handed in is edited in place rather than copied. Every QuestionDB lookup goes
 * through SessionResource, with qmlfile as the key.
 */
public class QuestionEditorDialog extends Dialog
{
  private static final long serialVersionUID = 1L;
  /**
   * Written directly by okPressed, by the OK listeners, by the filter radios and by the image
   * upload listener.
   */
  final Question question;
  /**
   * Key for SessionResource.QuestionDB, used for the filter source list, dropped question uids,
   * the filter dialog's question and the duplicate id check.
   */
  final String qmlfile;
  /**
   * Fixed at construction. It enables the OK button and most input widgets.
   */
  final boolean mayChange;

  /**
   * The subject, number, text, moretext and code fields stay null unless the type's branch calls
   * their helper, which is why okPressed null-checks them before copying.
   */
  Text id;
  Text text;
  Text number;
  Text moretext;
  Text subject;
  Text code;

  /**
   * Protection checkbox created by idInput next to the id field; okPressed reads it for every
   * type.
   */
  Button prtected;

  /**
   * Category and variable tables. Each keeps one trailing blank row for new entries, and rows with
   * a blank key are skipped when saving.
   */
  Table cattable, vartable;
  /**
   * Last mouse-down position in either table, so the selection handler can tell which column was
   * clicked.
   */
  Point pt;
  /**
   * Cell being edited, shared by both tables' inline editors. The column keeps its previous value
   * when a click lands outside the first two columns.
   */
  int column_to_edit = 0;
  int row_to_edit = 0;
  /**
   * Preview of question.code, created only for IMAGE questions and refreshed after each upload.
   */
  HTMLComposite html;

  /**
   * Layout data shared by the left-hand labels: 100 pixels wide, right-aligned and top-aligned.
   * The multi-line variant is 60 pixels tall so its label sits beside a multi-line field.
   */
  GridData singlelinelayout;
  GridData multiplelinelayout;

  /**
   * Second tab; it receives its control only when it is first selected, in filterTab.
   */
  TabItem filterItem;

  Tree filtertree;

  /**
   * Option for the CV layout combo: id is the value stored in the inputStyle attribute, and label
   * is what the combo shows through its label provider.
   */
  public static class ComboItem
  {
    public String id;
    public String label;
    public boolean selected = false;

    public ComboItem()
    {

    }

    public ComboItem(String id, String label)
    {
      this.id = id;
      this.label = label;
    }
  }

  /**
   * Callback that okPressed runs after the plain fields have been copied and before validation. It
   * saves values that live only in widgets local to createDialogArea or filterTab.
   */
  interface OKListener
  {
    void ok(Question question);
  }

  /**
   * Filled while the form and the filter tab are built. The filter listener is added only if the
   * filter tab was opened.
   */
  List<OKListener> oklistener = new ArrayList<QuestionEditorDialog.OKListener>();

  public QuestionEditorDialog(Shell parent, Question q, String qml,
      boolean readonly)
  {
    super(parent);

    this.question = q;
    this.qmlfile = qml;

    // A readonly dialog never consults protection; otherwise maySaveChange decides from the
    // question and the session.
    if (readonly)
      this.mayChange = false;
    else
      this.mayChange = maySaveChange(question);
  }

  /**
   * Unprotected questions are always editable. For protected ones, the owner's role is looked up
   * through DbHelpers for the session's current project and compared with the role the session
   * acts as.
   */
  private final boolean maySaveChange(Question q) {
    Project project = SessionResource.Project();
    if (!q.isQuestionProtected())
      return true;

    // A protected question may be changed by the account that protected it. Anyone else may change
    // it only when the owner's role id in this project is higher than the current role id.
    Account account = (Account) SecurityUtils.getSubject().getPrincipal();
    if (q.getProtectedBy() == account.id)
      return true;

    int ownerid = q.getProtectedBy();
    int ownerrole = DbHelpers.AccountRoleById(ownerid, project.id).id;
    int currentrole = project.asRoleid;

    // Example: the owner's role id is 3 and the current role id is 2, so 3 > 2 allows the change;
    // equal ids refuse it.
    if (ownerrole > currentrole)
      return true;

    return false;
  }

  @Override
  protected void configureShell(Shell shell)
  {
    super.configureShell(shell);
    // The title shows the id and type as they were when the dialog opened; typing a new id does
    // not change it.
    shell.setText(Messages.get().QuestEditor_Title_Prefix + " " + question.id
        + " / " + Messages.get().QuestEditor_Label_Type + ": " + question.type);
  }

  @Override
  protected Control createButtonBar(Composite parent)
  {
    Control bb = super.createButtonBar(parent);
    // With OK disabled okPressed cannot be reached, so the copy-and-validate path never runs;
    // Cancel still closes the dialog.
    getButton(IDialogConstants.OK_ID).setEnabled(mayChange);
    return bb;
  }

  /**
   * Builds the question tab for the type string, then adds an empty filter tab whose content is
   * created on its first selection. Each branch adds label and control pairs to the two-column
   * questionComposite in display order; an unrecognised type adds no rows.
   */
  @Override
  protected Control createDialogArea(Composite parentt)
  {
    Composite container = (Composite) super.createDialogArea(parentt);

    container.setLayout(new GridLayout(1, true));

    final TabFolder maintab = new TabFolder(container, SWT.NONE);
    maintab.addSelectionListener(new SelectionAdapter()
    {
      @Override
      public void widgetSelected(SelectionEvent e)
      {
        System.out.println(e);
        // filterTab is called on every selection of this tab, but it builds the content only once.
        if (e.item.equals(filterItem))
        {
          filterTab(filterItem, maintab);
        }
      }
    });
    GridData tablayout = new GridData();
    tablayout.horizontalAlignment = SWT.FILL;
    tablayout.verticalAlignment = SWT.FILL;
    tablayout.grabExcessVerticalSpace = true;
    tablayout.grabExcessHorizontalSpace = true;
    maintab.setLayoutData(tablayout);

    TabItem questionItem = new TabItem(maintab, SWT.NONE);
    questionItem.setText(Messages.get().QuestEditor_Question);

    // The scrolled composite lets the form scroll when its rows exceed the tab. questionComposite
    // becomes its content after all rows have been added.
    final ScrolledComposite scrolled = new ScrolledComposite(maintab,
        SWT.H_SCROLL | SWT.V_SCROLL | SWT.WRAP);
    scrolled.setLayout(new GridLayout());
    questionComposite = new Composite(scrolled, SWT.NONE);
    // Two columns: every helper adds a label and then its control, so each pair forms one row.
    GridLayout questionlayout = new GridLayout(2, false);
    questionComposite.setLayout(questionlayout);

    singlelinelayout = new GridData();
    singlelinelayout.widthHint = 100;
    singlelinelayout.verticalAlignment = GridData.BEGINNING;
    singlelinelayout.horizontalAlignment = GridData.END;
    singlelinelayout.heightHint = 30;
    singlelinelayout.minimumHeight = 30;

    multiplelinelayout = new GridData();
    multiplelinelayout.widthHint = 100;
    multiplelinelayout.verticalAlignment = GridData.BEGINNING;
    multiplelinelayout.horizontalAlignment = GridData.END;
    multiplelinelayout.heightHint = 60;
    multiplelinelayout.minimumHeight = 30;


    // Types are matched by exact, case-sensitive string, and the order of helper calls in each
    // branch is the order of rows on screen.
    if (question.type.equals("Page") || question.type.equals("Head")
        || question.type.equals("Foot"))
    {
      {
        // Type
        typeOutput(questionComposite);
        // ID
        idInput(questionComposite);
        // subject
        subjectInput(questionComposite);
      }
    }
    else if (question.type.equals("HL"))

    {
      // Type
      typeOutput(questionComposite);
      // ID
      idInput(questionComposite);
      // subject
      subjectInput(questionComposite);
      // number
      numberInput(questionComposite);
      // text
      textInput(questionComposite);
      // moretext
      moretextInput(questionComposite);
    }
    else if (question.type.equals("CV"))
    {
      // Type
      typeOutput(questionComposite);
      // ID
      idInput(questionComposite);
      // subject
      subjectInput(questionComposite);
      // number
      numberInput(questionComposite);
      // text
      textInput(questionComposite);
      // moretext
      moretextInput(questionComposite);

      // inputStyle
      Label layoutlabel = new Label(questionComposite, SWT.NONE);
      layoutlabel.setText(Messages.get().QuestEditor_Layout);
      layoutlabel.setLayoutData(singlelinelayout);

      // Layout choice for CV questions; the OK listener below saves the selection as the
      // inputStyle attribute.
      final ComboViewer combo = new ComboViewer(questionComposite,
          SWT.READ_ONLY);
      combo.setContentProvider(ArrayContentProvider.getInstance());
      combo.setLabelProvider(new LabelProvider()
      {
        @Override
        public String getText(Object element)
        {
          if (element instanceof ComboItem)
          {
            ComboItem current = (ComboItem) element;
            return current.label;
          }
          else
            return super.getText(element);
        }
      });

      ComboItem[] items = new ComboItem[2];
      items[0] = new ComboItem("radio", Messages.get().QuestEditor_Radioboxes);
      items[1] = new ComboItem("pulldown", Messages.get().QuestEditor_Pulldown);
      combo.setInput(items);
      // Radio is the default. The loop below replaces it only when the stored inputStyle equals
      // one of the ids, so a missing or unknown value stays on radio.
      combo.setSelection(new StructuredSelection(items[0]), true);

      for (ComboItem option : items)
      {
        if (option.id.equals(question.layout.attributes.get("inputStyle")))
        {
          combo.setSelection(new StructuredSelection(option), true);
        }
      }

      {
        // read-only display of the variable name, follows the ID
        Label varlabel = new Label(questionComposite, SWT.NONE);
        varlabel.setLayoutData(singlelinelayout);
        varlabel.setText(Messages.get().QuestEditor_Variable);
        // Mirrors the id field through the listener below, because a CV question's single variable
        // takes the question's id as its name.
        final Text variable = new Text(questionComposite, SWT.BORDER
            | SWT.READ_ONLY);
        variable.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        variable.setText(question.id);

        // Needs idInput to have run first in this branch; otherwise this.id would be null here.
        this.id.addModifyListener(new ModifyListener()
        {
          @Override
          public void modifyText(ModifyEvent arg0)
          {
            variable.setText(QuestionEditorDialog.this.id.getText());
          }
        });

        oklistener.add(new OKListener()
        {
          @Override
          public void ok(Question question)
          {
            // A null selection leaves the stored inputStyle as it was.
            IStructuredSelection sel = (IStructuredSelection) combo
                .getSelection();
            ComboItem c = (ComboItem) sel.getFirstElement();
            if (c != null)
              question.layout.attributes.put("inputStyle", c.id);
            // When this runs, okPressed has already copied the id field into question.id, so the
            // single variable takes the new id.
            question.variables.clear();
            question.variables.add(new Variable(question.id, ""));
          }
        });
      }

      // categories
      categoriesTable(questionComposite);
    }
    else if (question.type.equals("MD"))
    {
      // Type
      typeOutput(questionComposite);
      // ID
      idInput(questionComposite);
      // subject
      subjectInput(questionComposite);
      // number
      numberInput(questionComposite);
      // text
      textInput(questionComposite);
      // moretext
      moretextInput(questionComposite);

      // variables table

      variablesTable(questionComposite);
    }
    else if (question.type.equals("OR"))
    {
      // Type
      typeOutput(questionComposite);
      // ID
      idInput(questionComposite);
      // subject
      subjectInput(questionComposite);
      // number
      numberInput(questionComposite);
      // text
      textInput(questionComposite);
      // moretext
      moretextInput(questionComposite);

      // categories
      categoriesTable(questionComposite);
      // variables
      variablesTable(questionComposite);
    }
    else if (question.type.equals("TE"))
    {
      // Type
      typeOutput(questionComposite);
      // ID
      idInput(questionComposite);
      // subject
      subjectInput(questionComposite);
      // number
      numberInput(questionComposite);
      // text
      textInput(questionComposite);
      // moretext
      moretextInput(questionComposite);

      // Variables
      variablesTable(questionComposite);

      Label layoutlabel = new Label(questionComposite, SWT.NONE);
      layoutlabel.setText(Messages.get().QuestEditor_TextLength);
      layoutlabel.setLayoutData(singlelinelayout);

      // Text length for TE questions: 0 to 300 in steps of 5, defaulting to 20 when inputSize is
      // absent. A stored value must parse as an integer, or parseInt throws.
      final Spinner spinner = new Spinner(questionComposite, SWT.BORDER);
      spinner.setEnabled(mayChange);
      spinner.setMinimum(0);
      spinner.setMaximum(300);
      if (question.layout.attributes.get("inputSize") != null)
      {
        spinner.setSelection(Integer.parseInt(question.layout.attributes
            .get("inputSize")));
      }
      else
      {
        spinner.setSelection(20);
      }
      spinner.setIncrement(5);

      Label layoutlabel2 = new Label(questionComposite, SWT.NONE);
      layoutlabel2.setText(Messages.get().QuestEditor_Lines);
      layoutlabel2.setLayoutData(singlelinelayout);

      // Number of input lines, 1 to 10, defaulting to 1 when inputLines is absent.
      final Spinner lines = new Spinner(questionComposite, SWT.BORDER);
      lines.setEnabled(mayChange);
      lines.setMinimum(1);
      lines.setMaximum(10);
      if (question.layout.attributes.get("inputLines") != null)
      {
        lines.setSelection(Integer.parseInt(question.layout.attributes
            .get("inputLines")));
      }
      else
      {
        lines.setSelection(1);
      }

      lines.setIncrement(1);

      oklistener.add(new OKListener()
      {
        @Override
        public void ok(Question question)
        {
          // Both values are stored as the spinners' text, for example "25" and "3".
          question.layout.attributes
              .put("inputSize", spinner.getText());
          question.layout.attributes.put("inputLines", lines.getText());
        }
      });
    }
    else if (question.type.equals("ME"))
    {
      // Type
      typeOutput(questionComposite);
      // ID
      idInput(questionComposite);
      // subject
      subjectInput(questionComposite);
      // number
      numberInput(questionComposite);
      // text
      textInput(questionComposite);
      // moretext
      moretextInput(questionComposite);

      /*
       * Variables Characters requested Layout
       */
      variablesTable(questionComposite);

      Label layoutlabel = new Label(questionComposite, SWT.NONE);
      layoutlabel.setText(Messages.get().QuestEditor_NumberSize);
      layoutlabel.setLayoutData(singlelinelayout);

      // Number size for ME questions: 1 to 10, defaulting to 2 when inputSize is absent.
      final Spinner spinner = new Spinner(questionComposite, SWT.BORDER);
      spinner.setEnabled(mayChange);
      spinner.setMinimum(1);
      spinner.setMaximum(10);
      if (question.layout.attributes.get("inputSize") != null)
        spinner.setSelection(Integer.parseInt(question.layout.attributes
            .get("inputSize")));
      else
        spinner.setSelection(2);
      spinner.setIncrement(1);

      oklistener.add(new OKListener()
      {
        @Override
        public void ok(Question question)
        {
          question.layout.attributes
              .put("inputSize", spinner.getText());
        }
      });
    }
    else if (question.type.equals("IMAGE"))
    {
      // Type
      typeOutput(questionComposite);
      // ID
      idInput(questionComposite);

      // Enables server push, so UI changes queued outside a request, such as the preview refresh
      // after an upload, reach the browser.
      final ServerPushSession pushSession = new ServerPushSession();
      // Registers a fresh upload handler for this dialog. Its URL is the target for every file
      // submitted from the button below.
      final String url = startUploadReceiver();

      Label filel = new Label(questionComposite, SWT.NONE);
      filel.setText(Messages.get().QuestEditor_File);
      filel.setLayoutData(singlelinelayout);

      final FileUpload fup = new FileUpload(questionComposite, SWT.PUSH);
      fup.setEnabled(mayChange);
      fup.setText(Messages.get().QuestEditor_SelectFile);
      fup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

      fup.addSelectionListener(new SelectionAdapter()
      {
        @Override
        public void widgetSelected(SelectionEvent e)
        {
          // Push is started before submitting, so the preview refresh queued when the upload
          // finishes is delivered to the client.
          pushSession.start();
          fup.submit(url);
        }
      });

      /*
       * Eigenes Widget, um html rendern zu koennen
       */

      Label previewl = new Label(questionComposite, SWT.NONE);
      previewl.setText(Messages.get().QuestEditor_Preview);
      previewl.setLayoutData(singlelinelayout);

      // Renders question.code as HTML. For IMAGE questions this is an img tag with the picture
      // embedded, and each upload replaces it.
      html = new HTMLComposite(questionComposite, SWT.NONE);
      html.setLayoutData(new GridData(GridData.FILL_BOTH));
      html.setHtml(question.code);

    }
    else if (question.type.equals("XHTML"))
    {
      // Type
      typeOutput(questionComposite);
      // ID
      idInput(questionComposite);
      // subject
      subjectInput(questionComposite);
      // number
      numberInput(questionComposite);
      // text
      textInput(questionComposite);
      // moretext
      moretextInput(questionComposite);
      // code
      codeInput(questionComposite);
    }
    else if (question.type.equals("RAW"))
    {
      // Type
      typeOutput(questionComposite);
      // ID
      idInput(questionComposite);
      // subject
      subjectInput(questionComposite);
      // code
      codeInput(questionComposite);
    }
    else if (question.type.equals("PIN"))
    {
      // Type
      typeOutput(questionComposite);
      // ID
      idInput(questionComposite);
      // subject
      subjectInput(questionComposite);
      // text
      textInput(questionComposite);
    }
    else if (question.type.equals("LOGIN"))
    {
      // Type
      typeOutput(questionComposite);
      // ID
      idInput(questionComposite);
      // subject
      subjectInput(questionComposite);
      // text
      textInput(questionComposite);

      Label loginl = new Label(questionComposite, SWT.NONE);
      loginl.setText(Messages.get().QuestEditor_ButtonLogin);
      loginl.setLayoutData(singlelinelayout);

      // Caption stored in loginButtonLabel. A missing attribute shows the localized default, which
      // OK then saves like any typed value.
      final Text logininput = new Text(questionComposite, SWT.BORDER);
      logininput.setEnabled(mayChange);
      String login = question.layout.attributes.get("loginButtonLabel");
      if (login != null)
        logininput.setText(login);
      else
        logininput.setText(Messages.get().Editor_AdvancedQuestions_Log_long);
      logininput.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

      oklistener.add(new OKListener()
      {
        @Override
        public void ok(Question question)
        {
          question.layout.attributes.put("loginButtonLabel",
              logininput.getText());
        }
      });
    }
    else if (question.type.equals("NavigationButton"))
    {
      // Type
      typeOutput(questionComposite);
      // ID
      idInput(questionComposite);
      // subject
      subjectInput(questionComposite);

      Label filel = new Label(questionComposite, SWT.NONE);
      filel.setText(Messages.get().QuestEditor_ButtonNext);
      filel.setLayoutData(singlelinelayout);

      // Next and previous captions. Each falls back to a localized default when its attribute is
      // absent, and OK writes whatever the fields hold.
      final Text nextinput = new Text(questionComposite, SWT.BORDER);
      nextinput.setEnabled(mayChange);
      String next = question.layout.attributes
          .get("navigationButtonNext");
      if (next != null)
        nextinput.setText(next);
      else
        nextinput.setText(Messages.get().QuestEditor__NextPage);
      nextinput.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

      Label butprev = new Label(questionComposite, SWT.NONE);
      butprev.setText(Messages.get().QuestEditor_ButtonPrevious);
      butprev.setLayoutData(singlelinelayout);

      final Text previnput = new Text(questionComposite, SWT.BORDER);
      previnput.setEnabled(mayChange);
      String prev = question.layout.attributes
          .get("navigationButtonPrevious");
      if (prev != null)
        previnput.setText(prev);
      else
        previnput.setText(Messages.get().QuestEditor__PreviousPage);

      previnput.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

      oklistener.add(new OKListener()
      {
        @Override
        public void ok(Question question)
        {
          question.layout.attributes.put("navigationButtonNext",
              nextinput.getText());
          question.layout.attributes.put(
              "navigationButtonPrevious", previnput.getText());
        }
      });
    }
    else if (question.type.equals("ProgressBar"))
    {
      // Type
      typeOutput(questionComposite);
      // ID
      idInput(questionComposite);
      // subject
      subjectInput(questionComposite);
    }
    else if (question.type.equals("DATE"))
    {
      // Type
      typeOutput(questionComposite);
      // ID
      idInput(questionComposite);
      // subject
      subjectInput(questionComposite);
      // text
      textInput(questionComposite);
      // Variables
      variablesTable(questionComposite);

    }
    else if (question.type.equals("LANG"))
    {
      // Type
      typeOutput(questionComposite);
      // ID
      idInput(questionComposite);
      // subject
      subjectInput(questionComposite);
      // text
      textInput(questionComposite);
    }

    questionItem.setControl(scrolled);
    scrolled.setContent(questionComposite);

    GridData scrolledlayout = new GridData(GridData.FILL_BOTH);
    scrolledlayout.grabExcessHorizontalSpace = true;
    scrolledlayout.grabExcessVerticalSpace = true;
    scrolled.setExpandHorizontal(true);
    scrolled.setExpandVertical(true);
    scrolled.setLayoutData(scrolledlayout);
    // The minimum size is measured after every row exists, so scroll bars appear once the tab is
    // smaller than the whole form.
    scrolled.setMinSize(questionComposite.computeSize(SWT.DEFAULT,
        SWT.DEFAULT));


    // Its content comes from filterTab the first time the user selects it.
    filterItem = new TabItem(maintab, SWT.NONE);
    filterItem.setText(Messages.get().QuestEditor_Filter);

    return container;
  }

  /**
   * Null until the filter tab is first opened; filterTab uses it as its built-once flag.
   */
  Composite filterComposite = null;
  /**
   * Holds the question tab's rows; the upload listener lays it out again after the preview
   * changes.
   */
  Composite questionComposite;


  /**
   * Builds the filter editor once. It has a toolbar with a trash drop target, OR and AND group
   * drag sources and show or hide radios, a list of earlier questions to drag from, and the filter
   * tree to drop into. Tree items carry their Filter as data and a random uid under the key "uid",
   * which is the string that drags between these widgets transfer.
   */
  void filterTab(TabItem filterItem, final TabFolder maintab)
  {
    if (filterComposite == null)
    {

      filterComposite = new Composite(maintab, SWT.NONE);
      filterComposite.setLayout(new GridLayout(2, true));

      Composite filterToolbar = new Composite(filterComposite, SWT.NONE);
      GridData toolbardata = new GridData();
      toolbardata.grabExcessHorizontalSpace = true;
      toolbardata.horizontalSpan = 2;
      toolbardata.heightHint = 40;
      toolbardata.horizontalAlignment = SWT.FILL;
      filterToolbar.setLayoutData(toolbardata);
      filterToolbar.setLayout(new GridLayout(5, true));

      Button trash = new Button(filterToolbar, SWT.PUSH);
      trash.setText(Messages.get().Editor_Trash);
      trash.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
      // Dropping a filter tree item here disposes it together with its whole subtree. Data that
      // matches no item, such as a question uid, does nothing.
      DropTarget trashTarget = new DropTarget(trash, DND.DROP_COPY
          | DND.DROP_MOVE);
      trashTarget.setTransfer(EditorPage.types);
      trashTarget.addDropListener(new DropTargetAdapter()
      {
        @Override
        public void drop(DropTargetEvent event)
        {
          TreeItem item;
          item = find(filtertree, event.data.toString());
          if (item != null)
            item.dispose();
        }
      });

      Button orGroup = new Button(filterToolbar, SWT.PUSH);
      orGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
      orGroup.setText(Messages.get().QuestEditor_OrGroup);
      DragSource orsource = new DragSource(orGroup, DND.DROP_COPY
          | DND.DROP_MOVE);
      orsource.setTransfer(EditorPage.types);
      // Dragging this button transfers the marker newGroup_OR, which the tree's drop handler turns
      // into a new OR group; the AND button below works the same way with newGroup_AND.
      orsource.addDragListener(new DragSourceAdapter()
      {
        @Override
        public void dragStart(DragSourceEvent event)
        {
          event.doit = true; // do we really want to drag?
        }

        @Override
        public void dragSetData(DragSourceEvent event)
        {
          event.data = "newGroup_OR";
        }
      });

      Button andGroup = new Button(filterToolbar, SWT.PUSH);
      andGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
      andGroup.setText(Messages.get().QuestEditor_AndGroup);
      DragSource andsource = new DragSource(andGroup, DND.DROP_COPY
          | DND.DROP_MOVE);
      andsource.setTransfer(EditorPage.types);
      andsource.addDragListener(new DragSourceAdapter()
      {
        @Override
        public void dragStart(DragSourceEvent event)
        {
          event.doit = true; // do we really want to drag?
        }

        @Override
        public void dragSetData(DragSourceEvent event)
        {
          event.data = "newGroup_AND";
        }
      });

      Button showif = new Button(filterToolbar, SWT.RADIO);
      showif.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
      showif.setText(Messages.get().QuestEditor_ShowQuestion);
      // Any stored type other than HIDE selects the show radio.
      showif.setSelection(question.filter.type != FilterRoot.HIDE);
      showif.addSelectionListener(new SelectionAdapter()
      {
        @Override
        public void widgetSelected(SelectionEvent e)
        {
          // On the filter root, type 2 means show the question when the conditions match. The
          // radios start from the stored type.
          question.filter.type = FilterRoot.SHOW;
        }
      });

      Button hideif = new Button(filterToolbar, SWT.RADIO);
      hideif.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
      hideif.setText(Messages.get().QuestEditor_HideQuestion);
      hideif.setSelection(question.filter.type == FilterRoot.HIDE);
      hideif.addSelectionListener(new SelectionAdapter()
      {
        @Override
        public void widgetSelected(SelectionEvent e)
        {
          // The radios write into question.filter as soon as they are clicked, not through an OK
          // listener.
          question.filter.type = FilterRoot.HIDE;
        }
      });

      /* Question list */

      QuestionTree questiontree = new QuestionTree(filterComposite,
          SWT.BORDER);
      questiontree.setEnabled(mayChange);

      // The node filter admits Page, CV, MD, OR, TE and ME nodes met before the edited question,
      // and rejects everything from that question on. A condition can therefore refer only to
      // questions that come earlier in the order questionnaireInfo visits them.
      questiontree.setItems(SessionResource.QuestionDB(qmlfile)
          .questionnaireInfo(new NodeFilter()
          {
            // Flips to false at the edited question's uid and stays false for the rest of the
            // traversal.
            boolean before = true;

            @Override
            public boolean accept(TreeNode node)
            {
              if (node == null)
                return false;
              if (!before)
                return false;
              if (node.uid.equals(question.uid))
              {
                before = false;
                return false;
              }

              if (node.type.equals("Page"))
                return true;
              if (node.type.equals("CV"))
                return true;
              if (node.type.equals("MD"))
                return true;
              if (node.type.equals("OR"))
                return true;
              if (node.type.equals("TE"))
                return true;
              if (node.type.equals("ME"))
                return true;

              return false;
            }
          }));
      questiontree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
          true));

      /* Menge der Bedingungen fuer die Frage */

      filtertree = new Tree(filterComposite, SWT.BORDER);
      // Each item holds a Filter as data and a "uid" string used only to find the item again while
      // this dialog is open.
      filtertree.setEnabled(mayChange);
      filtertree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
          true));

      // Query Liste
      DragSource filtertreedragsource = new DragSource(filtertree,
          DND.DROP_COPY | DND.DROP_MOVE);
      filtertreedragsource.setTransfer(EditorPage.types);
      filtertreedragsource.addDragListener(new DragSourceAdapter()
      {
        TreeItem item = null;

        @Override
        public void dragStart(DragSourceEvent event)
        {
          event.doit = true; // do we really want to drag?
          // The item under the drag start point is remembered so dragSetData can send its widget
          // uid; a drag that starts on empty space sends no data.
          item = filtertree
              .getItem(new Point(event.x, event.y));
        }

        @Override
        public void dragSetData(DragSourceEvent event)
        {
          if (item != null)
          {
            System.out.println("set data " + item.getData("uid"));
            event.data = item.getData("uid");
          }
        }
      });

      // Daten aus Fragenmenge augelesen
      readFilterTree(question.filter, filtertree);

      // Query Liste
      final DropTarget filterdrop = new DropTarget(filtertree, DND.DROP_COPY
          | DND.DROP_MOVE);
      filterdrop.setTransfer(EditorPage.types);
      filterdrop.addDropListener(new DropTargetAdapter()
      {
        @Override
        public void dragEnter(DropTargetEvent event)
        {
          event.feedback = DND.FEEDBACK_SELECT;
        }

        @Override
        public void dragOver(DropTargetEvent event)
        {
          event.feedback = DND.FEEDBACK_SELECT;
          if (event.item != null)
          {
            TreeItem item = (TreeItem) event.item;
            // The pointer is mapped into tree coordinates and compared with thirds of the hovered
            // item's height. Example: with bounds.y 40 and height 30, y below 50 shows
            // insert-before, y above 60 shows insert-after, and anything between shows plain
            // selection.
            Point pt = event.display.map(null, filtertree, event.x,
                event.y);
            Rectangle bounds = item.getBounds();
            if (pt.y < bounds.y + bounds.height / 3)
            {
              event.feedback |= DND.FEEDBACK_INSERT_BEFORE;
            }
            else if (pt.y > bounds.y + 2 * bounds.height / 3)
            {
              event.feedback |= DND.FEEDBACK_INSERT_AFTER;
            }
            else
            {
              event.feedback |= DND.FEEDBACK_SELECT;
            }
          }
        }

        @Override
        public void drop(DropTargetEvent event)
        {
          // Nothing to add, so the drop is refused.
          if (event.data == null)
          {
            event.detail = DND.DROP_NONE;
            return;
          }

          // Dropped on empty tree space: the new group or condition becomes a top-level item.
          if (event.item == null)
          {
            if (event.data.toString().equals("newGroup_OR"))
            {
              TreeItem filtergroup = new TreeItem(filtertree, SWT.NONE);
              // type 1: OR group
              Filter group = new Filter(Filter.TYPE_GROUP_OR);
              filtergroup.setText(filterLabel(group));
              filtergroup.setData(group);
              filtergroup.setData("uid", UUID.randomUUID().toString());
              return;
            }

            if (event.data.toString().equals("newGroup_AND"))
            {
              TreeItem filtergroup = new TreeItem(filtertree, SWT.NONE);
              // type 2: AND group
              Filter group = new Filter(Filter.TYPE_GROUP_AND);
              filtergroup.setText(filterLabel(group));
              filtergroup.setData(group);
              filtergroup.setData("uid", UUID.randomUUID().toString());
              return;
            }

            // Other data is read as a question uid from the question list; when the lookup finds
            // nothing, the drop is refused.
            String uid = event.data.toString();
            Question q = SessionResource.QuestionDB(qmlfile).get(
                new UIDInfo(uid));
            if (q == null)
            {
              event.detail = DND.DROP_NONE;
              return;
            }

            TreeItem filteritem = new TreeItem(filtertree, SWT.NONE);

            // A new condition refers to its question by uid and shows the question id with a
            // none-selected note until it is edited by double click.
            Filter ff = new Filter();
            ff.ref = q.uid;
            ff.label = q.id + ": "
                + Messages.get().QuestEditor_NoneSelected;
            filteritem.setData(ff);
            filteritem.setText(filterLabel(ff));
            filteritem.setData("uid", UUID.randomUUID().toString());
            return;
          }

          // Dropped onto an item: anything accepted is added as the target's last child.
          TreeItem target = (TreeItem) event.item;
          System.out.println("drop target " + target);

          Filter targetFilter = (Filter) target.getData();
          // only AND (2) and OR (1) groups accept children
          if ((targetFilter.type != Filter.TYPE_GROUP_AND)
              && (targetFilter.type != Filter.TYPE_GROUP_OR))
          {
            event.detail = DND.DROP_NONE;
            return;
          }

          if (event.data.toString().equals("newGroup_OR"))
          {
            TreeItem filtergroup = new TreeItem(target, SWT.NONE);
            Filter group = new Filter(Filter.TYPE_GROUP_OR);
            filtergroup.setText(filterLabel(group));
            filtergroup.setData(group);
            filtergroup.setData("uid", UUID.randomUUID().toString());
            return;
          }

          if (event.data.toString().equals("newGroup_AND"))
          {
            TreeItem filtergroup = new TreeItem(target, SWT.NONE);
            Filter group = new Filter(Filter.TYPE_GROUP_AND);
            filtergroup.setText(filterLabel(group));
            filtergroup.setData(group);
            filtergroup.setData("uid", UUID.randomUUID().toString());
            return;
          }

          String uid = event.data.toString();
          Question q = SessionResource.QuestionDB(qmlfile).get(
              new UIDInfo(uid));
          // An item dragged from the filter tree itself carries its widget uid, no question's.
          if (q == null)
          {
            event.detail = DND.DROP_NONE;
            return;
          }

          TreeItem filteritem = new TreeItem(target, SWT.NONE);

          Filter ff = new Filter();
          ff.ref = q.uid;
          ff.label = q.id + ": "
              + Messages.get().QuestEditor_NoneSelected;
          filteritem.setData(ff);
          filteritem.setText(filterLabel(ff));
          filteritem.setData("uid", UUID.randomUUID().toString());
        }
      });

      // Doppelklick in der Query-Liste
      filtertree.addMouseListener(new MouseAdapter()
      {
        @Override
        public void mouseDoubleClick(MouseEvent e)
        {
          // A double click edits the first selected condition in a FilterDialog; groups have
          // nothing to edit and are skipped.
          TreeItem[] tis = filtertree.getSelection();
          if (tis.length > 0)
          {
            TreeItem ti = tis[0];
            Filter fi = (Filter) ti.getData();

            if ((fi.type == Filter.TYPE_GROUP_AND) | (fi.type == Filter.TYPE_GROUP_OR))
            {
              return;
            }

            System.out.println(fi);

            // The referenced question is looked up by the uid stored in the condition's ref.
            Question q = SessionResource.QuestionDB(qmlfile).get(
                new UIDInfo(fi.ref));
            System.out.println("dialog " + q);
            FilterDialog filterDialog = new FilterDialog(getShell(), q,
                fi);
            int res = filterDialog.open();
            // Cancel leaves the item unchanged; OK replaces both its text and its Filter with the
            // dialog's result.
            if (res == OK)
            {
              ti.setText(filterDialog.getFilter().label);
              ti.setData(filterDialog.getFilter());
            }

          }
        }
      });

      filterItem.setControl(filterComposite);

      // On OK this rebuilds question.filter from the tree: top-level items become the root's
      // filters in tree order, and writeFilterRecursiv copies each subtree. Because the listener
      // is registered only here, a question whose filter tab was never opened keeps its loaded
      // filter tree.
      oklistener.add(new OKListener()
      {
        @Override
        public void ok(Question question)
        {
          question.filter.empty();
          for (TreeItem ti : filtertree.getItems())
          {
            Filter filter = (Filter) ti.getData();
            question.filter.add(filter);
            writeFilterRecursiv(ti);
          }
          System.out.println("filters " + question.filter);
        }
      });

    }
  }

  /**
   * Depth-first search by widget uid. It checks each top-level item before its descendants and
   * returns the first match, or null.
   */
  TreeItem find(Tree tree, String uid)
  {
    for (TreeItem i : tree.getItems())
    {
      if (i.getData("uid").equals(uid))
        return i;

      TreeItem ti = findRecursiv(i, uid);
      if (ti != null)
        return ti;
    }
    return null;
  }

  /**
   * Recursive step of find over one item's children, at any depth.
   */
  TreeItem findRecursiv(TreeItem item, String uid)
  {
    for (TreeItem i : item.getItems())
    {
      if (i.getData("uid").equals(uid))
        return i;

      TreeItem ti = findRecursiv(i, uid);
      if (ti != null)
        return ti;
    }
    return null;
  }

  /**
   * Rebuilds each parent's children from its child items' Filters, in tree order, down to every
   * level.
   */
  void writeFilterRecursiv(TreeItem ti)
  {
    // Clearing first means that children moved elsewhere or trashed no longer appear in the
    // parent's Filter.
    Filter parent = (Filter) ti.getData();
    parent.children.clear();

    for (TreeItem childitem : ti.getItems())
    {
      Filter childfilter = (Filter) childitem.getData();
      parent.children.add(childfilter);

      writeFilterRecursiv(childitem);
    }
  }

  /**
   * Loads the stored filter into the tree with one item per Filter and the same nesting. Every
   * item gets a fresh random uid each time the tab is built.
   */
  void readFilterTree(FilterRoot root, Tree filtertree)
  {
    for (Filter f : root.filters)
    {
      TreeItem item = new TreeItem(filtertree, SWT.NONE);
      // Loaded items get the edited question's id in front of filterLabel; for question Q7 and a
      // condition labelled "Q3: yes", the item reads "Q7: Q3: yes".
      item.setText(question.id + ": " + filterLabel(f));
      item.setData(f);
      item.setData("uid", UUID.randomUUID().toString());
      readFilterTreeRecursiv(f, item);
    }
  }

  /**
   * Same as readFilterTree for one Filter's children, recursing through all levels.
   */
  void readFilterTreeRecursiv(Filter filter, TreeItem treeitem)
  {
    for (Filter f : filter.children)
    {
      TreeItem item = new TreeItem(treeitem, SWT.NONE);
      item.setText(question.id + ": " + filterLabel(f));
      item.setData(f);
      item.setData("uid", UUID.randomUUID().toString());

      readFilterTreeRecursiv(f, item);
    }
  }

  /**
   * Group types get fixed names whatever their label holds; a condition without a label reads "no
   * label".
   */
  String filterLabel(Filter f)
  {
    if (f.type == Filter.TYPE_GROUP_AND)
      return "AND-Group";
    if (f.type == Filter.TYPE_GROUP_OR)
      return "OR-Group";
    if (f.label != null)
      return f.label;
    return "no label";
  }

  /**
   * Copies the form into the question and then validates it. Each failed check shows an error and
   * returns without calling super.okPressed, so the dialog stays open for correction.
   */
  @Override
  public void okPressed()
  {
    // The id is copied first so that the parseLine calls and the OK listeners below see the new
    // id.
    question.id = id.getText();
    // A checked box records the current account as protector, even when another account had
    // protected the question before; an unchecked box removes protection.
    if (prtected.getSelection())
    {
      Account account = (Account) SecurityUtils.getSubject().getPrincipal();
      question.protect(account.id);
    }
    else
    {
      question.unprotect();
    }

    if (subject != null)
    {
      question.subject = subject.getText();
    }
    if (number != null)
    {
      question.number = number.getText();
    }
    if (text != null)
    {
      question.text = text.getText();
    }
    if (moretext != null)
    {
      question.moretext = moretext.getText();
    }
    if (code != null)
    {
      question.code = code.getText();
    }

    // Categories: rows with a blank key, such as the trailing empty row, are dropped. Each label
    // goes through parseLine with the question id and key before it becomes a Value.
    if ((question.type.equals("CV") || question.type.equals("OR"))
        && cattable != null)
    {
      Vector<Value> vs = new Vector<Value>();

      for (TableItem ti : cattable.getItems())
      {
        if (ti.getText(0).trim().length() <= 0)
          continue;

        String lab = ti.getText(1);
        String key = ti.getText(0);
        lab = InlineInputParser.parseLine(lab, question.id, key);
        vs.add(new Value(key, lab));
      }
      question.setValues(vs);
    }

    // Variables: column 2 supplies the name and column 1 the label. The key only decides whether
    // the row counts, and it is passed to parseLine.
    if ((question.type.equals("MD") || question.type.equals("OR")
        || question.type.equals("DATE") 
        || question.type.equals("TE") 
        || question.type.equals("ME"))
        && vartable != null)
    {
      Vector<Variable> vs = new Vector<Variable>();
      for (TableItem ti : vartable.getItems())
      {
        if (ti.getText(0).trim().length() <= 0)
        {
          continue;
        }

        String lab = ti.getText(1);
        String key = ti.getText(0);
        String var = ti.getText(2);
        lab = InlineInputParser.parseLine(lab, question.id, key);
        vs.add(new Variable(var, lab));
      }
      question.setVariables(vs);
    }

    // Listeners run after the fields are copied so they can rely on question.id and the table
    // results; the CV listener, for example, rebuilds the variable list from the new id.
    for (OKListener okl : oklistener)
    {
      okl.ok(question);
    }

    // Checks run in order: unique id, valid id, valid variables, valid categories. Only the first
    // failure is shown.
    if (idExists(question.id))
    {
      MessageDialog.openError(
          getShell(),
          Messages.get().QuestEditor_ErrorMsg_title,
          Messages.get().QuestEditor_Label_Id + " " + question.id
          + " " +  Messages.get().QuestEditor_Error_Sfx);
      return;
    }

    if (!question.validId())
    {
      MessageDialog.openError(getShell(),
          Messages.get().QuestEditor_ErrorMsg_title,
          Messages.get().QuestEditor_ErrorMsg_InvalidId_text + " "
              + question.id);
      return;
    }
    
    if (!question.validVariables())
    {
      MessageDialog.openError(getShell(),
          Messages.get().QuestEditor_ErrorMsg_title,
          Messages.get().QuestEditor_ErrorMsg_InvalidVariables_text);
      return;
    }

    if (!question.validCategories())
    {
      MessageDialog.openError(getShell(),
          Messages.get().QuestEditor_ErrorMsg_title,
          "Invalid value detected!");
      return;
    }

    super.okPressed();
  }

  /**
   * An id counts as taken only when a different question holds it, because a hit with the same uid
   * is this question itself. Example: renaming Q1 to Q2 fails when Q2 belongs to another question,
   * while keeping Q1 passes.
   */
  final boolean idExists(String id)
  {
    Question q = SessionResource.QuestionDB(qmlfile).get(new IdInfo(id));

    if (q != null)
    {
      if (q.uid.equals(question.uid))
        return false;
      else
        return true;
    }
    else
      return false;
  }

  /**
   * Adds the categories label with an edit button, then an editable key and label table filled
   * from question.values plus a blank row. Clicking a cell opens an inline Text editor over it,
   * and the button opens the whole list as tab-separated text.
   */
  void categoriesTable(Composite questionComposite)
  {
    Composite catcom = new Composite(questionComposite, SWT.NONE);
    {
      GridData gd = new GridData();
      gd.widthHint = 90;
      gd.verticalAlignment = SWT.FILL;
      gd.grabExcessVerticalSpace = true;
      gd.heightHint = 150;
      gd.minimumHeight = 100;
      catcom.setLayoutData(gd);
    }
    catcom.setLayout(new GridLayout(1, true));
    Label catlabel = new Label(catcom, SWT.NONE);
    catlabel.setText(Messages.get().QuestEditor_Categories);
    catlabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

    Button imp = new Button(catcom, SWT.PUSH);
    imp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    imp.setImage(UIPages.loadImage(getShell().getDisplay(),
        "resources/icons/0006-pencil.png"));
    imp.addSelectionListener(new SelectionAdapter()
    {
      @Override
      public void widgetSelected(SelectionEvent e)
      {
        // Exports non-blank rows as key, tab and trimmed label, one per line, for example 1\tYes
        // followed by 2\tNo.
        StringBuffer buf = new StringBuffer();

        for (TableItem ti : cattable.getItems())
        {
          if (ti.getText(0).trim().length() <= 0)
            continue;

          buf.append(ti.getText(0) + "\t" + ti.getText(1).trim() + "\n");
        }

        TextDialog td = new TextDialog(getShell(), buf.toString());
        int res = td.open();
        if (res == OK)
        {
          // On OK the table is rebuilt from the edited text and a new blank row is appended;
          // Cancel leaves it untouched.
          for (TableItem ti : cattable.getItems())
            ti.dispose();
          parseVals(cattable, td.getText());
          new TableItem(cattable, SWT.NONE);
        }
      }
    });

    ScrolledComposite catcontainer = new ScrolledComposite(
        questionComposite, SWT.V_SCROLL);
    GridData cattablelayout = new GridData();
    cattablelayout.grabExcessHorizontalSpace = true;
    cattablelayout.grabExcessVerticalSpace = true;
    cattablelayout.horizontalAlignment = SWT.FILL;
    cattablelayout.verticalAlignment = SWT.FILL;
    cattablelayout.verticalSpan = 1;
    cattablelayout.heightHint = 200;
    catcontainer.setLayoutData(cattablelayout);
    cattable = new Table(catcontainer, SWT.BORDER);
    cattable.setEnabled(mayChange);
    cattable.setLayoutData(cattablelayout);
    cattable.setHeaderVisible(true);
    cattable.setLinesVisible(true);
    final TableEditor editor = new TableEditor(cattable);
    editor.horizontalAlignment = SWT.LEFT;
    editor.grabHorizontal = true;
    editor.minimumWidth = 50;
    cattable.addListener(SWT.MouseDown, new Listener()
    {
      @Override
      public void handleEvent(Event event)
      {
        // Stored here because the selection handler needs the click position to pick the column.
        pt = new Point(event.x, event.y);
      }
    });

    cattable.addSelectionListener(new SelectionAdapter()
    {
      @Override
      public void widgetSelected(SelectionEvent event)
      {
        // Clean up any previous editor control
        Control oldEditor = editor.getEditor();
        // Only one inline editor exists at a time; the previous one is disposed before a new cell
        // opens.
        if (oldEditor != null)
          oldEditor.dispose();

        // Identify the selected row
        TableItem item = (TableItem) event.item;
        if (item == null)
          return;
        // Finds which of the two columns contains the mouse-down point; row and column are updated
        // only on a hit.
        for (int i = 0; i < 2; i++)
        {
          Rectangle rect = item.getBounds(i);
          if (rect.contains(pt))
          {

            row_to_edit = cattable.indexOf(item);
            column_to_edit = i;

          }
        }
        if (column_to_edit > 1 || column_to_edit < 0)
          return;
        // The control that will be the editor must be a child of the
        // Table
        Text newEditor = new Text(cattable, SWT.NONE);
        newEditor.setText(item.getText(column_to_edit));
        newEditor.addModifyListener(new ModifyListener()
        {
          @Override
          public void modifyText(ModifyEvent me)
          {
            Text text = (Text) editor.getEditor();
            editor.getItem().setText(column_to_edit, text.getText());

            // Typing into the last row appends a new blank row. Example: two categories plus the
            // blank row make three items, so editing row index 2 gives 2 + 1 == 3 and a fourth row
            // is added.
            if (row_to_edit + 1 == cattable.getItemCount())
            {
              new TableItem(cattable, SWT.NONE);
            }
          }
        });
        // The cell's text starts fully selected, so typing replaces it.
        newEditor.selectAll();
        newEditor.setFocus();
        editor.setEditor(newEditor, item, column_to_edit);
      }
    });

    final TableColumn keytableColumn = new TableColumn(cattable, SWT.NONE);
    keytableColumn.setText(Messages.get().QuestEditor_ColHead_Key);
    keytableColumn.setWidth(50);

    final TableColumn labtableColumn = new TableColumn(cattable, SWT.NONE);
    labtableColumn.setText(Messages.get().QuestEditor_ColHead_Label);
    labtableColumn.setWidth(600);

    // labels
    for (Value v : question.values)
    {
      TableItem ti = new TableItem(cattable, SWT.NONE);
      String label = v.label;
      String key = v.key;
      // Stored labels are converted with parseXML for display; okPressed converts the edited text
      // back with parseLine.
      label = InlineInputParser.parseXML(label, question.id, key);
      ti.setText(new String[]
      { key, label });
    }

    // Trailing blank row where new categories are typed.
    new TableItem(cattable, SWT.NONE);

    catcontainer.setContent(cattable);

    catcontainer.setExpandHorizontal(true);
    catcontainer.setExpandVertical(true);
  }


  /**
   * Same layout and editing as categoriesTable, with a third column holding the variable name.
   * Only key and label cells can be edited; updataVars recomputes the name column whenever a cell
   * or the id changes.
   */
  void variablesTable(Composite questionComposite)
  {
    Composite varcom = new Composite(questionComposite, SWT.NONE);
    {
      GridData gd = new GridData();
      gd.widthHint = 90;
      gd.verticalAlignment = SWT.FILL;
      gd.grabExcessVerticalSpace = true;
      gd.heightHint = 150;
      gd.minimumHeight = 100;
      varcom.setLayoutData(gd);
    }
    varcom.setLayout(new GridLayout(1, true));
    Label varlabel = new Label(varcom, SWT.NONE);
    varlabel.setText(Messages.get().QuestEditor_Variables);
    varlabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

    Button imp = new Button(varcom, SWT.PUSH);
    imp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    imp.setImage(UIPages.loadImage(getShell().getDisplay(),
        "resources/icons/0006-pencil.png"));
    imp.addSelectionListener(new SelectionAdapter()
    {
      @Override
      public void widgetSelected(SelectionEvent e)
      {
        StringBuffer buf = new StringBuffer();

        for (TableItem ti : vartable.getItems())
        {
          if (ti.getText(0).trim().length() <= 0)
            continue;

          buf.append(ti.getText(0) + "\t" + ti.getText(1).trim() + "\n");
        }

        TextDialog td = new TextDialog(getShell(), buf.toString());
        int res = td.open();
        if (res == OK)
        {
          for (TableItem ti : vartable.getItems())
            ti.dispose();
          parseVars(vartable, td.getText());
          new TableItem(vartable, SWT.NONE);
        }
      }
    });

    // variables
    ScrolledComposite varcontainer = new ScrolledComposite(
        questionComposite, SWT.V_SCROLL);
    varcontainer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
        true));
    vartable = new Table(varcontainer, SWT.BORDER);
    vartable.setEnabled(mayChange);
    vartable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    vartable.setHeaderVisible(true);
    vartable.setLinesVisible(true);
    final TableEditor editor = new TableEditor(vartable);
    editor.horizontalAlignment = SWT.LEFT;
    editor.grabHorizontal = true;
    editor.minimumWidth = 50;
    vartable.addListener(SWT.MouseDown, new Listener()
    {
      @Override
      public void handleEvent(Event event)
      {
        pt = new Point(event.x, event.y);
      }
    });

    vartable.addSelectionListener(new SelectionAdapter()
    {
      @Override
      public void widgetSelected(SelectionEvent event)
      {
        // Clean up any previous editor control
        Control oldEditor = editor.getEditor();
        if (oldEditor != null)
          oldEditor.dispose();

        // Identify the selected row
        TableItem item = (TableItem) event.item;
        if (item == null)
          return;
        for (int i = 0; i < 2; i++)
        {
          Rectangle rect = item.getBounds(i);
          if (rect.contains(pt))
          {

            row_to_edit = vartable.indexOf(item);
            column_to_edit = i;

          }
        }

        // The variable name column is derived and is never edited directly.
        if (column_to_edit == 2)
          return;

        if (column_to_edit > 1 || column_to_edit < 0)
          return;
        // The control that will be the editor must be a child of the
        // Table
        Text newEditor = new Text(vartable, SWT.NONE);
        newEditor.setText(item.getText(column_to_edit));
        newEditor.addModifyListener(new ModifyListener()
        {
          @Override
          public void modifyText(ModifyEvent me)
          {
            Text text = (Text) editor.getEditor();
            editor.getItem().setText(column_to_edit, text.getText());

            if (row_to_edit + 1 == vartable.getItemCount())
            {
              new TableItem(vartable, SWT.NONE);
            }

            // Each keystroke recomputes all variable names from the id and the keys.
            updataVars();
          }
        });
        newEditor.selectAll();
        newEditor.setFocus();
        editor.setEditor(newEditor, item, column_to_edit);
      }
    });

    final TableColumn keytableColumn = new TableColumn(vartable, SWT.NONE);
    keytableColumn.setText(Messages.get().QuestEditor_ColHead_Key);
    keytableColumn.setWidth(50);

    final TableColumn labtableColumn = new TableColumn(vartable, SWT.NONE);
    labtableColumn.setText(Messages.get().QuestEditor_ColHead_Label);
    labtableColumn.setWidth(600);

    final TableColumn vartableColumn = new TableColumn(vartable, SWT.NONE);
    vartableColumn.setText(Messages.get().QuestEditor_Variable);
    vartableColumn.setWidth(100);

    // Renaming the question renames its variables. This needs id to exist already, so idInput must
    // run before this method.
    id.addModifyListener(new ModifyListener()
    {
      @Override
      public void modifyText(ModifyEvent arg0)
      {
        updataVars();
      }
    });

    // labels
    for (Variable v : question.variables)
    {
      TableItem ti = new TableItem(vartable, SWT.NONE);
      String label = v.label;
      String var = question.id;

      String key = "";
      // A variable named exactly like the question shows key 1. Otherwise the key is the name with
      // the leading id and underscore removed, so id Q5 and name Q5_b give key b.
      if (v.name.equals(question.id))
      {
        key = "1";
        var = question.id;
      }
      else
      {
        key = v.name.replaceFirst(question.id + "_", "");
        var = v.name;
      }

      label = InlineInputParser.parseXML(label, question.id, key);
      ti.setText(new String[]
      { key, label, var });
    }

    // Trailing blank row where new variables are typed.
    new TableItem(vartable, SWT.NONE);

    varcontainer.setContent(vartable);
    varcontainer.setExpandHorizontal(true);
    varcontainer.setExpandVertical(true);
  }

  /**
   * Derives variable names from the id field and the keys. With id Q5 and keys 1 and 2, those rows
   * get Q5_1 and Q5_2, and rows with an empty key keep their name. With exactly two rows, the
   * first row gets Q5 itself.
   */
  final void updataVars()
  {
    String id = this.id.getText();
    if (vartable.getItemCount() != 2)
    {
      for (int i = 0; i < vartable.getItemCount(); i++)
      {
        TableItem it = vartable.getItem(i);
        if (it.getText(0).length() > 0)
        {
          it.setText(2, id + "_" + it.getText(0));
        }
      }
    }
    else
    {
      // a single variable (plus the empty row) is named like the question
      TableItem it = vartable.getItem(0);
      it.setText(2, id);
    }

  }

  // Type
  void typeOutput(Composite questionComposite)
  {
  }

  // ID
  void idInput(Composite questionComposite)
  {
    // Id row: the id field and the protection checkbox share one nested two-column composite in
    // the control cell.
    Label idl = new Label(questionComposite, SWT.NONE);
    idl.setText(Messages.get().QuestEditor_Label_Id);
    idl.setLayoutData(singlelinelayout);
    Composite co = new Composite(questionComposite, SWT.NONE);
    co.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    co.setLayout(new GridLayout(2, true));

    id = new Text(co, SWT.SINGLE | SWT.BORDER);
    id.setEnabled(mayChange);
    id.setText(question.id);
    id.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

    prtected = new Button(co, SWT.CHECK);
    prtected.setEnabled(mayChange);
    prtected.setText(Messages.get().QuestEditor_Protected);
    prtected.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

    // The checkbox starts from the stored protection; okPressed turns its state back into protect
    // or unprotect.
    prtected.setSelection(question.isQuestionProtected());
  }

  // subject
  void subjectInput(Composite questionComposite)
  {
    Label subjectl = new Label(questionComposite, SWT.NONE);
    subjectl.setText(Messages.get().QuestEditor_Label_Subject);
    subjectl.setLayoutData(singlelinelayout);
    subject = new Text(questionComposite, SWT.SINGLE | SWT.BORDER);
    subject.setEnabled(mayChange);
    subject.setText(question.subject);
    subject.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
  }

  // code
  void codeInput(Composite questionComposite)
  {
    Label codel = new Label(questionComposite, SWT.NONE);
    codel.setText(Messages.get().QuestEditor_Label_Code);
    codel.setLayoutData(singlelinelayout);
    // Multi-line field for XHTML and RAW code that takes any spare vertical space in the form.
    code = new Text(questionComposite, SWT.MULTI | SWT.BORDER);
    code.setText(question.code);
    code.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
  }

  // text
  void textInput(Composite questionComposite)
  {
    Label textl = new Label(questionComposite, SWT.NONE);
    textl.setText(Messages.get().QuestEditor_Label_Text);
    textl.setLayoutData(multiplelinelayout);
    text = new Text(questionComposite, SWT.MULTI | SWT.BORDER);
    text.setEnabled(mayChange);
    text.setText(question.text);
    text.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
  }

  // number
  void numberInput(Composite questionComposite)
  {
    Label numberl = new Label(questionComposite, SWT.NONE);
    numberl.setText(Messages.get().QuestEditor_Label_Number);
    numberl.setLayoutData(singlelinelayout);
    number = new Text(questionComposite, SWT.SINGLE | SWT.BORDER);
    number.setEnabled(mayChange);
    number.setText(question.number);
    number.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
  }

  // moretext
  void moretextInput(Composite questionComposite)
  {
    Label moretextl = new Label(questionComposite, SWT.NONE);
    moretextl.setText(Messages.get().QuestEditor_Label_Subline);
    moretextl.setLayoutData(multiplelinelayout);
    moretext = new Text(questionComposite, SWT.MULTI | SWT.BORDER);
    moretext.setEnabled(mayChange);
    moretext.setText(question.moretext);
    moretext.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
  }

  /**
   * Lower-cased file extension used as the image subtype in the data URI: photo.JPG gives jpg, and
   * a name without an extension gives png.
   */
  static String extension(String filename)
  {
    String e = FilenameUtils.getExtension(filename).toLowerCase();
    if (e == null)
      return "png";
    if (e.equals(""))
      return "png";
    return e;
  }

  /**
   * Creates a disk upload receiver and a handler for it, and returns the handler's URL for the
   * FileUpload widget to submit to. When an upload finishes, each reported file is matched by name
   * against the files the receiver wrote and turned into an inline img tag in question.code.
   */
  private String startUploadReceiver()
  {
    DiskFileUploadReceiver receiver = new DiskFileUploadReceiver();
    FileUploadHandler uploadHandler = new FileUploadHandler(receiver);

    uploadHandler.addUploadListener(new FileUploadListener()
    {
      @Override
      public void uploadProgress(FileUploadEvent event)
      {
      }

      @Override
      public void uploadFailed(FileUploadEvent event)
      {
        System.err.println("failed");
      }

      @Override
      public void uploadFinished(FileUploadEvent event)
      {
        for (FileDetails file : event.getFileDetails())
        {
          try
          {
            for (File target : receiver.getTargetFiles())
            {
              // Reported details and stored files are paired by file name.
              if (target.getName().equals(file.getFileName()))
              {
                String ext = extension(target.getName());

                ByteArrayOutputStream img = new ByteArrayOutputStream();
                IOUtils.copy(
                    new FileInputStream(target.getAbsolutePath()), img);
                img.flush();
                img.close();

                // The bytes are base64-encoded into the src attribute, so the image is held in
                // question.code with no separate file.
                byte[] imgbase64 = Base64.encode(img.toByteArray());

                // embed the image as a data URI
                question.code = "<img src=\"data:image/" + ext + ";"
                    + "base64," + new String(imgbase64) + "\" />";

                // Widgets may only be changed on the UI thread, so the preview refresh and
                // relayout are queued there.
                Display.getDefault().asyncExec(new Runnable()
                {
                  @Override
                  public void run()
                  {
                    html.setHtml(question.code);
                    questionComposite.layout(true);
                  }
                });
              }
            }

          }
          catch (Exception e)
          {
            // A failing file is reported, and the loop continues with the next reported file.
            e.printStackTrace();
          }
        }
      }
    });

    return uploadHandler.getUploadUrl();
  }

  /**
   * Appends one row per line of tab-separated text. The first field is the key and the second the
   * label; further fields are ignored, and a line without a tab gives a key with an empty label.
   * Example: 1\tYes\n2\tNo adds rows (1, Yes) and (2, No). String.split drops trailing empty
   * strings, so a final newline adds no row, and a line of only tabs splits to nothing and is
   * skipped.
   */
  void parseVals(Table table, String input)
  {
    String[] lines = input.split("\n");
    for (String l : lines)
    {
      String key = "";
      String label = "";
      String[] key_val = l.split("\t");
      if (key_val.length >= 2)
      {
        key = key_val[0];
        label = key_val[1];
      }
      else if (key_val.length == 1)
      {
        key = key_val[0];
        label = "";
      }
      else
        continue;

      TableItem ti = new TableItem(table, SWT.NONE);
      ti.setText(new String[]
      { key, label });
    }
  }

  /**
   * Same parsing as parseVals, plus a variable name for each row: the id alone when the input has
   * a single line, otherwise id, underscore and key. Example: id Q5 with 1\tA\n2\tB gives Q5_1 and
   * Q5_2, while x\tA alone gives Q5.
   */
  void parseVars(Table table, String input)
  {
    String[] lines = input.split("\n");
    String questid = id.getText();

    for (String l : lines)
    {
      String key = "";
      String label = "";
      String var = questid;
      String[] key_val = l.split("\t");
      if (key_val.length >= 2)
      {
        key = key_val[0];
        label = key_val[1];
      }
      else if (key_val.length == 1)
      {
        key = key_val[0];
        label = "";
      }
      else
        continue;

      if (lines.length == 1)
        var = questid;
      else
        var = questid + "_" + key;

      TableItem ti = new TableItem(table, SWT.NONE);
      ti.setText(new String[]
      { key, label, var });
    }

  }

  /**
   * Opens 100 pixels smaller than the primary monitor in each direction, for example 1820 by 980
   * on a 1920 by 1080 screen.
   */
  @Override
  protected Point getInitialSize()
  {
    Rectangle monitorBounds = Display.getCurrent().getPrimaryMonitor()
        .getBounds();
    return new Point(monitorBounds.width - 100,
        monitorBounds.height - 100);
  }
}
