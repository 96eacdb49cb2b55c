package com.welnolin.android.axtdocprocess;

import com.welnolin.android.reiki.utils.Image;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/***
 * This class store the result of a document processing
 * 
 * It holds the extracted fields, the document type, the face image and the MRZ checksum results
 *
 */
public class Document 
{
	/**
	 * Every field key is this prefix followed by a short name. getField(String) adds the prefix
	 * itself, but addField stores the key exactly as given, so callers must pass the full IRI
	 * there.
	 */
	public static final String ONTOLOGY_PREFIX = "http://www.welnolin.com/ontologies/2015/MachineReadableDocument/1.0.0#"; //$NON-NLS-1$

	/**
	 * Each constant carries the full IRI under which its value is stored in the fields table.
	 */
	public enum IcaoField 
	{
		BIRTH_DATE(ONTOLOGY_PREFIX + "BirthDate"),			 //$NON-NLS-1$
		CODELINE(ONTOLOGY_PREFIX + "CodeLine"),				 //$NON-NLS-1$
		COUNTRY(ONTOLOGY_PREFIX + "Country"),				 //$NON-NLS-1$
		DOCUMENT_NUMBER(ONTOLOGY_PREFIX + "DocumentNumber"), //$NON-NLS-1$
		EMIT_COUNTRY(ONTOLOGY_PREFIX + "EmitCountry"),		 //$NON-NLS-1$
		EMIT_DATE(ONTOLOGY_PREFIX + "EmitDate"),			 //$NON-NLS-1$
		EXPIRATION_DATE(ONTOLOGY_PREFIX + "ExpirationDate"), //$NON-NLS-1$
		FIRST_NAMES(ONTOLOGY_PREFIX + "FirstNames"),		 //$NON-NLS-1$
		FIRST_REGISTRATION_DATE(ONTOLOGY_PREFIX + "FirstRegistrationDate"), //$NON-NLS-1$
		GENDER(ONTOLOGY_PREFIX + "Gender"),													//$NON-NLS-1$
		LAST_NAMES(ONTOLOGY_PREFIX + "LastNames"),											//$NON-NLS-1$
		MAKE_NAME(ONTOLOGY_PREFIX + "Make"),												//$NON-NLS-1$
		MODEL_NAME(ONTOLOGY_PREFIX + "Model"),												//$NON-NLS-1$
		NATIONALITY(ONTOLOGY_PREFIX + "Nationality"),										//$NON-NLS-1$
		PERSONAL_NUMBER(ONTOLOGY_PREFIX + "PersonalNumber"),								//$NON-NLS-1$
		REGISTRATION_NUMBER(ONTOLOGY_PREFIX + "RegistrationNumber"),						//$NON-NLS-1$
		VEHICLE_NUMBER(ONTOLOGY_PREFIX + "VehicleNumber");								//$NON-NLS-1$

		private final String iri;

		IcaoField(String iri) {
			this.iri = iri;
		}

		public String getIRI() {
			return iri;
		}
	}
		
	/** The type of the document */
	private String documentType = "UNKNOWN_DOC"; //$NON-NLS-1$

	/** The image of the face that has been detected on the document */
	private Image faceImage;
	
	/** The fields of the document, keyed by their IRI */
	private Hashtable<String, String> fields = new Hashtable<String, String>();
	
	/** The checksum result. */
	private List<MRZChecksumResult> mrzChecksumResult;
	public Document() 
	{
		super();
	}
	
	/**
	 * @param fieldName The name of the field.
	 * @param fieldValue The value of the field.
	 */
	public void addField(String fieldName, String fieldValue)
	{
		// Hashtable throws NullPointerException on a null name or value, and a repeated name
		// replaces the earlier value.
		fields.put(fieldName, fieldValue);
	}
	
	/** @return returns the document type */
	public String getDocumentType() 
	{
		return documentType;
	}
	
	/** @return returns the image of the face that has been detected on the document */
	public Image getFaceImage() 
	{
		return faceImage;
	}
	
	/** @return returns the value of the specified ICAO field or null if it is not present */
	public String getField(IcaoField field)
	{
		// The lookup uses the full IRI, so it only finds values added under that exact key.
		return fields.get(field.getIRI());
	}
	
	/**
	 * @param fieldName The name of the field.
	 * @return returns the value of the specified field or null if it is not present
	 */
	public String getField(String fieldName)
	{
		// For example, getField("Gender") reads the same entry as getField(IcaoField.GENDER).
		return fields.get(ONTOLOGY_PREFIX + fieldName);
	}
	
	/** @return returns the checksum result of the mrz detection status. */
	public List<MRZChecksumResult> getMrzChecksumResult() {
		// Null until setMrzChecksumResult is called. The list is held by reference.
		return mrzChecksumResult;
	}
	
	/**
	 * @param documentType The type of the document.
	 */
	public void setDocumentType(String documentType) 
	{
		this.documentType = documentType;
	}	
	
	/**
	 * @param faceImage The image of the face that has been detected on the document.
	 */
	public void setFaceImage(Image faceImage) 
	{
		this.faceImage = faceImage;
	}
	
	/** @param mrzChecksumResult The checksum result of the mrz detection status. */
	public void setMrzChecksumResult(List<MRZChecksumResult> mrzChecksumResult) {
		this.mrzChecksumResult = mrzChecksumResult;
	}
	
	@Override	
	public String toString()
	{
		String result = ""; //$NON-NLS-1$
		// Hashtable iteration order is unspecified, so the lines may come out in any order. With
		// no fields the result is an empty string.
		for(Map.Entry<String, String> e : fields.entrySet())
			result += e.getKey() + "=" + e.getValue() + "\n"; //$NON-NLS-1$ //$NON-NLS-2$
		return result;
	}
}
