/*
 * Streams an XML file with StAX, reads header fields and per-identifier records, and saves them
 * through CrcDAO. Header values are collected until the first nifNipc element, when createCrc
 * stores them once and its id is reused for every record. Each nifNipc record gathers prestMes,
 * numPart and vaAgd amounts summed by sit code into parallel lists. These lists are flushed with
 * create in batches and once more at the end. Element and number errors are collected and make the
 * result FALSE without stopping the parse, while XML stream errors end it.
 */
package com.belnolia.paripersi.parser;

import com.belnolia.paripersi.dao.CrcDAO;

import java.io.FileInputStream;
import java.math.BigDecimal;
import java.util.ArrayList;

import javax.sql.DataSource;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

public class CrcParser {
	/**
	 * Elements are found by comparing each event's toString() with these texts, so matching
	 * depends on that string being exactly the bare tag.
	 */
	static final String VERSAO = "<versao>";
	static final String IDORIG = "<idOrig>";
	static final String IDREPORT = "<idReport>";
	static final String DTHCRIACAO = "<dthCriacao>";
	static final String SEQFICH = "<seqFich>";
	static final String IDDEST = "<idDest>";
	static final String NIFNIPC = "<nifNipc>";
	static final String VAAGD = "<vaAgd>";
	static final String SIT = "<sit>";
	static final String PRESTMES = "<prestMes>";
	static final String NUMPART = "<numPart>";
	
	private String filePath;

	
	public CrcParser(String filePath) {
		this.filePath = filePath;
	}

	public Boolean parseAndSave(DataSource ds) {
		try (FileInputStream fis = new FileInputStream(filePath)) {
		    XMLInputFactory xmlif = XMLInputFactory.newInstance();
		    // DTD support and external entities are switched off so the reader does not process
		    // DOCTYPE content or resolve outside references.
		    xmlif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		    xmlif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		    XMLEventReader xmler = xmlif.createXMLEventReader(fis, "UTF-8");
		  
		    int counter = 0;
		    
		    String versao = "";
	    	String idOrig = "";
	    	String idReport = "";
	    	String dthCriacao = "";
	    	String seqFich = "";
	    	String idDest = "";
	    	
	    	ArrayList<String> nifNipcList = new ArrayList<>();
	    	
	    	ArrayList<BigDecimal> prestMesList = new ArrayList<>();
			ArrayList<BigDecimal> numPartList = new ArrayList<>();
	        ArrayList<BigDecimal> vaAgdSum001List = new ArrayList<>();
	        ArrayList<BigDecimal> vaAgdSum002List = new ArrayList<>();
	        ArrayList<BigDecimal> vaAgdSum003List = new ArrayList<>();
	        ArrayList<BigDecimal> vaAgdSum004List = new ArrayList<>();
	        
	        ArrayList<String> errorList = new ArrayList<>();
	 
	        // Stays null until the first nifNipc writes the header row, and its null check guards
	        // that single creation.
	        Integer crcId = null;
		    
		    
		    while (xmler.hasNext()) {
		    	try {
			      XMLEvent xe = xmler.nextEvent();
			      
		    	  if(VERSAO.equals(xe.toString())) {
			    	  versao = extractInnerText(xmler);
			      } else if(IDORIG.equals(xe.toString())) {
			    	  idOrig = extractInnerText(xmler);
			      } else if(IDREPORT.equals(xe.toString())) {
			    	  idReport = extractInnerText(xmler);
			      } else if(DTHCRIACAO.equals(xe.toString())) {
			    	  dthCriacao = extractInnerText(xmler);
			      } else if(SEQFICH.equals(xe.toString())) {
			    	  seqFich = extractInnerText(xmler);
			      } else if(IDDEST.equals(xe.toString())) {
			    	  idDest = extractInnerText(xmler);
			      } else if(NIFNIPC.equals(xe.toString())) {
			    	  
			    	  // cria cabeçalho se ainda não foi criado
			    	  if(crcId == null) {
			    		  CrcDAO crcDao = new CrcDAO(ds);
			    		  // Header fields that appear after the first nifNipc are read but never
			    		  // saved, because the header row is written here with whatever was
			    		  // collected so far, empty strings by default.
			    		  crcId = crcDao.createCrc(versao, idOrig, idReport, dthCriacao, seqFich, idDest);
			    		  if(crcId < 0) return Boolean.FALSE;
			    	  }
			    	  
			    	  Integer numPart = 0;
			    	  Integer prestMes = 0;
			    	  Integer sumVaAgd001 = 0;
			    	  Integer sumVaAgd002 = 0;
			    	  Integer sumVaAgd003 = 0;
			    	  Integer sumVaAgd004 = 0;
			    	  // If this read fails, the exception leaves before the try below, so nothing
			    	  // is stored for this record and the message goes to errorList.
			    	  String nifTmp = extractInnerText(xmler);
			    	  
			    	  try {
			    		  // Consumes events up to, but not including, the next nifNipc start, so
			    		  // the outer loop sees that tag and begins the next record.
			    		  while(xmler.hasNext() && !(NIFNIPC.equals(xmler.peek().toString()))) {
					    	  XMLEvent xe2 = xmler.nextEvent();
					    	  if(PRESTMES.equals(xe2.toString())) {
					    		  prestMes = Integer.parseInt(extractInnerText(xmler));
					    	  } else if(NUMPART.equals(xe2.toString())) {
					    		  numPart = Integer.parseInt(extractInnerText(xmler));
					    	  } else if(VAAGD.equals(xe2.toString())) {
					    		  int tempVaAgd = Integer.parseInt(extractInnerText(xmler));
					    		  
					    		  // The current vaAgd amount is added once for every sit found
					    		  // before the next vaAgd or nifNipc. Example: vaAgd 100 with sit
					    		  // 002, then vaAgd 40 with sit 002, gives sumVaAgd002 = 140. A
					    		  // sit other than the four listed adds nothing.
					    		  while(xmler.hasNext() && !(VAAGD.equals(xmler.peek().toString())) && !(NIFNIPC.equals(xmler.peek().toString()))) {
					    			  XMLEvent xe3 = xmler.nextEvent();
					    			  if(SIT.equals(xe3.toString())) {
					    				  
											String sit = extractInnerText(xmler);
											if ("001".equals(sit)){
												sumVaAgd001 = sumVaAgd001 + tempVaAgd;
											} else if("002".equals(sit)) {
												sumVaAgd002 = sumVaAgd002 + tempVaAgd;
											} else if("003".equals(sit)) {
												sumVaAgd003 = sumVaAgd003 + tempVaAgd;
											} else if("004".equals(sit)) {
												sumVaAgd004 = sumVaAgd004 + tempVaAgd;
											}
										}
									}
								}
					    	  }
					    } finally {
					    	// guardar dados por NIF
					    	if(!nifNipcList.contains(nifTmp)) {
					    		// Because this is a finally block, the sums gathered so far are
					    		// stored even when a parseInt fails partway through a record. Only
					    		// the first occurrence of an identifier in the current batch is
					    		// kept, and the check does not see batches already flushed.
					    		nifNipcList.add(nifTmp);	
					    		vaAgdSum001List.add(new BigDecimal(sumVaAgd001));
					    		vaAgdSum002List.add(new BigDecimal(sumVaAgd002));
					    		vaAgdSum003List.add(new BigDecimal(sumVaAgd003));
					    		vaAgdSum004List.add(new BigDecimal(sumVaAgd004));
					    		prestMesList.add(new BigDecimal(prestMes));
							 	numPartList.add(new BigDecimal(numPart));	
					    	}
					    	// grava em lotes para limitar a memória usada
					    	if((counter = counter + 1) > 10000) {
					    		// counter counts every record, duplicates included, so the 10001st
					    		// record since the last flush triggers a write of up to 10001
					    		// identifiers.
					    		try {
					    			CrcDAO crcDao = new CrcDAO(ds);
						    		if(!crcDao.create(crcId, nifNipcList, vaAgdSum001List, vaAgdSum002List, vaAgdSum003List, vaAgdSum004List, prestMesList, numPartList)) {
						    			errorList.add("lote não gravado");
						    		}
					    		} finally {
					    			// The lists are replaced even when the write fails, so a
					    			// failed batch is dropped rather than carried into the next
					    			// one.
					    			counter = 0;
							 		nifNipcList = new ArrayList<String>();
							 		vaAgdSum001List = new ArrayList<>();
							 		vaAgdSum002List = new ArrayList<>();
							    	vaAgdSum003List = new ArrayList<>();
							    	vaAgdSum004List = new ArrayList<>();
							    	prestMesList = new ArrayList<>();
							 	    numPartList = new ArrayList<>();
					    		}
					    	}
					    }
			      }
			    
		    	} catch(XMLStreamException e) {
		    		// o leitor não avança depois de um erro de XML
		    		throw e;
		    	} catch(Exception e) {
		    		// Non-stream errors, such as a bad number or an element with no text, are
		    		// recorded and parsing continues with the next event.
		    		errorList.add(e.getMessage());
		    	}
		    }

		    CrcDAO crcDao = new CrcDAO(ds);
		    // Writes the remainder. If the file has no nifNipc, crcId stays null, nothing is
		    // inserted and TRUE is returned. FALSE if an element could not be read or a batch
		    // was not written.
		    return crcDao.create(crcId, nifNipcList, vaAgdSum001List, vaAgdSum002List, vaAgdSum003List, vaAgdSum004List, prestMesList, numPartList) && errorList.isEmpty();
		    
		} catch(Exception e) {
			// Reached when the file cannot be opened, when an XMLStreamException is rethrown or
			// when the final write throws. Batches already written stay committed.
			return Boolean.FALSE;
		}
		
	}
	
	/**
	 * Returns the text of the event right after a start tag. An empty element, or one whose next
	 * event is not character data, makes asCharacters throw. If the reader splits the text into
	 * several character events, only the first is returned.
	 */
	private static String extractInnerText(XMLEventReader xmler) throws XMLStreamException {
		return xmler.nextEvent().asCharacters().getData();
	}

	public static void main(String[] args) {
		String in = "CE_DI_999l.pdf";
		
		String[] codes = in.split("_");
		Boolean malFormed = false;
		
		String c1 = "";
		String c2 = "";
		String c3 = "";
		
		try {
			c1 = codes[0];
			c2 = codes[1];
			// Splits at underscores and keeps the leading word characters of the third part. For
			// CE_DI_999l.pdf this gives c1 CE, c2 DI and c3 999l. Fewer than three parts sets
			// malFormed.
			c3 = codes[2].split("\\W")[0];
		} catch(IndexOutOfBoundsException e) {
			malFormed = true;
		}
			
		
		String aux = "";
	}
}
