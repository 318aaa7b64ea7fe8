/*
 * Holds the localized UI strings as public String fields that RAP's NLS support fills from a UTF-8
 * properties bundle, using the locale of the current RWT session. Callers get a filled instance
 * through get(); they do not build one themselves. A static initializer overwrites the
 * user.language system property once, when the class is first loaded. Fields are grouped by key
 * prefix, and the prefix before the first underscore names the screen or dialog the text belongs
 * to.
 */
package de.evsania.qtafi.surveymanager.lang;

import org.eclipse.rap.rwt.RWT;

/**
 * Localized string resources, loaded as UTF-8 through the RWT NLS support.
 */
public final class Messages {

	static {

		// The change applies to the whole JVM, not one session, and runs only once, on the first
		// use of the class, which is at the latest the first call to get().
		System.setProperty("user.language", ""); // switch off the default language setting of the operating system

	}

	/**
	 * The slash-separated base name is resolved on the classpath, and the language variants of the
	 * bundle are looked up next to it, all sharing this base name.
	 */
	private static final String BUNDLE_NAME = "de/evsania/qtafi/surveymanager/lang/Messages"; //$NON-NLS-1$

	public static Messages messages = null;

	/**
	 * RWT.NLS fills each public String field from the bundle entry whose key equals the field
	 * name, choosing the bundle for the current session's locale, so call this from code that runs
	 * inside an RWT UI session.
	 */
	public static Messages get() {
		return RWT.NLS.getUTF8Encoded(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Instances come only from the NLS loader in get(), so every caller receives one whose fields
	 * are filled from the bundle.
	 */
	private Messages() {
	}

	/**
	 * Each field name below is the exact, case-sensitive key looked up in the bundle, so renaming
	 * a field means renaming its key in every language file of the bundle as well.
	 */
	public String Account_Title;

	public String Account_ProjectLinkPrefix;
	public String Account_Status;
	public String Account_Status_Terminated;
	public String Account_Status_Setup;
	public String Account_Status_Online;
	public String Account_Responses;

	public String Account_Button_Logout;
	public String Account_Button_CreateProject;

	/**
	 * Admin_Exists_Error_Pre and Admin_Exists_Error_Suf are separate keys, and each needs its own
	 * entry in every language.
	 */
	public String Admin_Title;
	public String Admin_AddAccount;
	public String Admin_Error_Access_Title;
	public String Admin_Error_Access;
	public String Admin_Account;
	public String Admin_Projects;
	public String Admin_Exists_Error_Title;
	public String Admin_Exists_Error_Pre;
	public String Admin_Exists_Error_Suf;
	public String Admin_CreateProject;
	public String Admin_RemoveProject;

	/**
	 * DataView_Button_Delect must match its bundle key letter for letter; changing the spelling
	 * here alone would stop it matching the key.
	 */
	public String DataView_Title;
	public String DataView_Button_Export;
	public String DataView_Button_Delect;
	public String DataView_ResponseData;
	public String DataView_Project;

	public String DataView_ErrorBox_Title;
	public String DataView_ErrorBox_Text;

	/**
	 * The word after the Dialog_ prefix names the dialog, and keys for the same dialog share it,
	 * as in the four Dialog_AssignProject_ keys.
	 */
	public String Dialog_AssignProject_Title;
	public String Dialog_AssignProject_Select;
	public String Dialog_AssignProject_Project;
	public String Dialog_AssignProject_Role;

	public String Dialog_CreateProject_Title;
	public String Dialog_CreateProject_ProjectName;

	public String Dialog_CreateQuest_Language;
	public String Dialog_CreateQuest_Default;
	public String Dialog_CreateQuest_NewQuest;

	public String Dialog_EditUser_Name;
	public String Dialog_EditUser_Account;
	public String Dialog_EditUser_Role;
	public String Dialog_EditUser_Remove;
	public String Dialog_EditUser_Password;
	public String Dialog_EditUser_Create;
	public String Dialog_EditUser_AssignedProjects;
	public String Dialog_EditUser_RetypePassword;
	public String Dialog_EditUser_Error_Title;
	public String Dialog_EditUser_Error_Text;
	

	public String Dialog_Filter_Title;


	public String Dialog_Frequency_TitlePrefix;
	public String Dialog_Frequency_Category;
	public String Dialog_Frequency_Count;
	public String Dialog_Frequency_Percentage;
	public String Dialog_Frequency_Close;

	public String Dialog_LibraryQuest_MeanSubject;
	public String Dialog_LibraryQuest_Visibility;
	public String Dialog_LibraryQuest_Public;

	public String Dialog_QuestOptions_Title;
	public String Dialog_QuestOptions_TextDirection;
	public String Dialog_QuestOptions_RightToLeft;
	public String Dialog_QuestOptions_LeftToRight;

	public String Dialog_ReportProperty_Title;

	public String Dialog_Resources_Title;
	public String Dialog_Resources_Columns_Namecol;
	public String Dialog_Resources_Columns_Action;
	public String Dialog_Resources_Columns_Download;
	public String Dialog_Resources_FileUpload_Title;
	public String Dialog_Resources_Button_Close;

	public String Dialog_Text_Title;

	/**
	 * The Editor_Questions_*_long and Editor_AdvancedQuestions_*_long keys differ only in their
	 * middle token, so a typo there points the field at another entry or at none.
	 */
	public String Editor_Title;
	public String Editor_Options;
	public String Editor_Export;
	public String Editor_Import;
	public String Editor_Trash;
	public String Editor_AppendPage;
	public String Editor_Questions;
	public String Editor_Questions_HL_long;
	public String Editor_Questions_CV_long;
	public String Editor_Questions_MD_long;
	public String Editor_Questions_OR_long;
	public String Editor_Questions_TE_long;
	public String Editor_Questions_ME_long;
	public String Editor_AdvancedComponents;
	public String Editor_AdvancedQuestions_IMG_long;
	public String Editor_AdvancedQuestions_Nav_long;
	public String Editor_AdvancedQuestions_Prog_long;
	public String Editor_AdvancedQuestions_Log_long;
	public String Editor_AdvancedQuestions_HTML_long;
	public String Editor_AdvancedQuestions_RAW_long;
	public String Editor_AdvancedQuestions_DATE_long;
	public String Editor_AdvancedQuestions_LANG_long;
	public String Editor_Library;
	public String Editor_Illegal_Access_Short;
	public String Editor_Illegal_Access_Long;
	public String Editor_Not_allowed;
	public String Editor_Printable;
	public String Editor_CopyFromDefault;



	public String Home_Title;
	public String Home_Offline;
	public String Home_Online;
	public String Home_AsRole;

	public String Login_Title;
	public String Login_Name;
	public String Login_Password;
	public String Login_Remember;
	public String Login_Button_Submit;
	public String Login_Message_Invalid_Title;
	public String Login_Message_Invalid;

	public String Log_Log;
	public String Log_DeleteResponse;
	public String Log_LogData;
	public String Log_Export;
	public String Log_Delete;

	/**
	 * Project_Response, Project_Responses and Project_Responses_lc are three distinct keys, and
	 * each must exist on its own in the bundle.
	 */
	public String Project_Title_Prefix;
	public String Project_Responses;
	public String Project_ViewResponse;
	public String Project_Report;
	public String Project_Authentication;
	public String Project_Open_Quest;
	public String Project_Questionnaire;
	public String Project_Questionnaire_New;
	/**
	 * The _short and _long pairs below are separate keys, so each language needs both.
	 */
	public String Project_ExistsWarning_short;
	public String Project_ExistsWarning_long;
	public String Project_DataLossWarning_short;
	public String Project_DataLossWarning_long;
	public String Project_AccessWarning_short;
	public String Project_AccessWarning_long;
	public String Project_Resources;
	public String Project_Runtime;
	public String Project_Start;
	public String Project_End;
	public String Project_Response;
	public String Project_DefaultQuestionnaire;
	public String Project_Questionnaire_Language;
	public String Project_Responses_lc;
	public String Project_Users_Defined;
	public String Project_Response_Rate;
	public String Project_Publish;
	public String Project_Unpublish;

	public String ProjectInfo_Title;
	public String ProjectInfo_Administrated_By;

	public String QuestEditor_Categories;
	public String QuestEditor_Title_Prefix;
	public String QuestEditor_Layout;
	public String QuestEditor_Question;
	public String QuestEditor_Radioboxes;
	public String QuestEditor_Pulldown;
	public String QuestEditor_Checkboxes;
	public String QuestEditor_FileSelect;
	public String QuestEditor_Preview;
	public String QuestEditor_Online;
	public String QuestEditor_ButtonLogin;
	public String QuestEditor_ButtonNext;
	public String QuestEditor_ButtonPrevious;
	public String QuestEditor_Filter;
	public String QuestEditor_Trash;
	public String QuestEditor_OrGroup;
	public String QuestEditor_AndGroup;
	public String QuestEditor_ShowQuestion;
	public String QuestEditor_HideQuestion;

	/**
	 * This key ends in lowercase "title", while other keys use "Title"; bundle keys are
	 * case-sensitive, so the properties files must use the same case.
	 */
	public String QuestEditor_ErrorMsg_title;
	public String QuestEditor_Error_Sfx;
	public String QuestEditor_ErrorMsg_InvalidId_text;
	public String QuestEditor_ErrorMsg_InvalidVariables_text;

	public String QuestEditor_ColHead_Key;
	public String QuestEditor_ColHead_Label;
	public String QuestEditor_Variable;
	public String QuestEditor_Variables;
	public String QuestEditor_Label_Id;
	public String QuestEditor_Label_Type;
	public String QuestEditor_Label_Subject;
	public String QuestEditor_Label_Code;
	public String QuestEditor_Label_Text;
	public String QuestEditor_Label_Number;
	public String QuestEditor_Label_Subline;
	public String QuestEditor_Lines;
	public String QuestEditor_SelectFile;
	public String QuestEditor_TextLength;
	public String QuestEditor_NumberSize;
	public String QuestEditor_File;
	public String QuestEditor_Page;
	public String QuestEditor_Head;
	public String QuestEditor_Foot;
	public String QuestEditor_PIN;
	public String QuestEditor_XML;
	/**
	 * These two keys contain a double underscore, which the bundle keys must repeat exactly.
	 */
	public String QuestEditor__PreviousPage;
	public String QuestEditor__NextPage;
	public String QuestEditor_NoneSelected;
	public String QuestEditor_NoLabel;

	public String QuestEditor_Protected;

	public String ReportContribution_Title;
	public String ReportPage_Export;
	public String ReportPage_Trash;
	public String ReportPage_Printable;
	public String ReportPage_Title;
	public String ReportPage_ApplyToAll;
	public String ReportPage_Properties;
	public String ReportPage_Layout;
	public String ReportPage_Total;
	public String ReportPage_Totals;
	public String ReportPage_ShowTotals;
	public String ReportPage_Show;
	public String ReportPage_Break;
	public String ReportPage_RemoveBreak;
	public String ReportPage_BreakBy;
	public String ReportPage_Chart;
	public String ReportPage_Percent;
	public String ReportPage_Count;
	public String ReportPage_Mean;
	public String ReportPage_MissingCases;
	public String ReportPage_TotalAnswers;
	public String ReportPage_QuestionType;

	/**
	 * New keys can go anywhere in the class, because the loader matches fields by name, not by
	 * position.
	 */
	public String UsersPage_Title;
	public String UsersPage_Users;
	public String UsersPage_Button_Delete;
	public String UsersPage_Col_Pin;
	public String UsersPage_Col_Info;
	public String UsersPage_Col_Answered;
	public String UsersPage_ImportPins;
	public String UsersPage_ExportPins;
	public String UsersPage_CreatePins;
	public String UsersPage_Filter;
}
