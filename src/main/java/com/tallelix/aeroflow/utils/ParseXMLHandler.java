package com.tallelix.aeroflow.utils;

import com.tallelix.aeroflow.programs.Program;
import com.tallelix.aeroflow.programs.ProgramDay;
import com.tallelix.aeroflow.utils.dbentities.Zone;

import java.util.LinkedList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that fills three lists from one document: zones, heating programs and lighting
 * zones. The item being filled is always the last one added, found at index addedItems-1.
 * currentObject says which list it belongs to, and currentTag says which field the next text goes
 * into.
 */
public class ParseXMLHandler extends DefaultHandler {

	//contadores que determinan en que objeto y tag nos encontramos
    private int currentObject, currentTag, addedItems;
    //variable temporal para tratar fechas
    private String tempTime = "";
    //array donde se almacenara las zonas
    private LinkedList<Zone> zonesArray = new LinkedList<Zone>();
    //array donde se almacenaran las zonas de iluminacion
    private LinkedList<Zone> zoneLoadsArray = new LinkedList<Zone>();
    //array donde se almacenaran los programas horarios
    private LinkedList<Program> heatingProgramsArray = new LinkedList<Program>();

    /**
     * Nothing is reset here, so one handler instance keeps adding to the same lists if it parses
     * more than one document.
     */
    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
    }

    @Override
    public void endDocument() throws SAXException {
        super.endDocument();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        //SOY UNA ZONA
        if(localName.equalsIgnoreCase("zone")){
            // Opening a new object sets currentTag to 0, so characters drops the whitespace
            // between the object tag and its first field.
            currentObject = 1;
            currentTag = 0;
            // Fields start as 0 or null. characters uses those values to tell the first text chunk
            // of a field from later ones.
            zonesArray.add(new Zone(0, null));
            // addedItems is shared by all three lists, so each list's items must sit inside their
            // own container element. Closing zones, heatingprograms or zoneloads resets it to 0,
            // so the first item of the next list lands at index 0.
            addedItems++;
        }
        else if(localName.equalsIgnoreCase("heatingprogram")) { //SOY UN PROGRAMA HORARIO
            currentObject = 4;
            currentTag = 0;
            heatingProgramsArray.add(new Program(0, 0, 0, 0, new ProgramDay()));
            addedItems++;
        }
        else if(localName.equalsIgnoreCase("zoneload")) { //SOY UNA ZONA DE LUZ
            currentObject = 5;
            currentTag = 0;
            zoneLoadsArray.add(new Zone(0, null));
            addedItems++;
        } else { //SOY EL CONTENIDO DE UNA ETIQUETA
            // Any element not matched below leaves currentTag at -1, so its text is ignored.
            currentTag = -1;

            if(localName.equalsIgnoreCase("identifier")) //etiqueta identifier (id zona o id escena)
                currentTag = 1;
            else if(localName.equalsIgnoreCase("zonename")) //etiqueta zonename
                currentTag = 2;
            else if(localName.equalsIgnoreCase("type")) //etiqueta type
                currentTag = 3;
            else if(localName.equalsIgnoreCase("associatedzoneid")) //etiqueta associatedzoneid
                currentTag = 4;
            else if(localName.equalsIgnoreCase("sceneidentifier")) //etiqueta sceneidentifier
                currentTag = 6;
            else if(localName.equalsIgnoreCase("scenename")) //etiqueta scenename
                currentTag = 7;
            else if(localName.equalsIgnoreCase("associatedheatingzoneid")) //etiqueta associatedheatingzoneid
                currentTag = 8;
            else if(localName.equalsIgnoreCase("heatingprogramstatus")) //etiqueta heatingprogramstatus
                currentTag = 9;
            else if(localName.equalsIgnoreCase("dayofweek")) //etiqueta dayofweek
                currentTag = 10;
            else if(localName.equalsIgnoreCase("block1init")) //etiqueta block1init
                currentTag = 11;
            else if(localName.equalsIgnoreCase("block1finish")) //etiqueta block1finish
                currentTag = 12;
            else if(localName.equalsIgnoreCase("block1command")) //etiqueta block1command
                currentTag = 13;
            else if(localName.equalsIgnoreCase("block2init")) //etiqueta block2init
                currentTag = 14;
            else if(localName.equalsIgnoreCase("block2finish")) //etiqueta block2finish
                currentTag = 15;
            else if(localName.equalsIgnoreCase("block2command")) //etiqueta block2command
                currentTag = 16;
            else if(localName.equalsIgnoreCase("block3init")) //etiqueta block3init
                currentTag = 17;
            else if(localName.equalsIgnoreCase("block3finish")) //etiqueta block3finish
                currentTag = 18;
            else if(localName.equalsIgnoreCase("block3command")) //etiqueta block3command
                currentTag = 19;
            else if(localName.equalsIgnoreCase("block4init")) //etiqueta block4init
                currentTag = 20;
            else if(localName.equalsIgnoreCase("block4finish")) //etiqueta block4finish
                currentTag = 21;
            else if(localName.equalsIgnoreCase("block4command")) //etiqueta block4command
                currentTag = 22;
            else if(localName.equalsIgnoreCase("block5init")) //etiqueta block5init
                currentTag = 23;
            else if(localName.equalsIgnoreCase("block5finish")) //etiqueta block5finish
                currentTag = 24;
            else if(localName.equalsIgnoreCase("block5command")) //etiqueta block5command
                currentTag = 25;
            else if(localName.equalsIgnoreCase("block6init")) //etiqueta block6init
                currentTag = 26;
            else if(localName.equalsIgnoreCase("block6finish")) //etiqueta block6finish
                currentTag = 27;
            else if(localName.equalsIgnoreCase("block6command")) //etiqueta block6command
                currentTag = 28;
            else if(localName.equalsIgnoreCase("zoneloadidentifier")) //etiqueta zoneloadidentifier
                currentTag = 29;
            else if(localName.equalsIgnoreCase("zoneloadname")) //etiqueta zoneloadname
                currentTag = 30;
        }

        super.startElement(uri, localName, qName, attributes);
    }


    @Override
    public void characters(char[] ch, int start, int length) {
        // SAX may deliver one text node over several calls, so every field below appends to what
        // earlier chunks stored instead of overwriting it.
        String value =  new String(ch, start, length);

        // Skips text outside a known field. That covers whitespace between elements (tag 0), and
        // text after a closing tag or inside an unmatched element (tag -1).
        if(currentTag <= 0)
            return; //terminamos aqui

        //SOY UNA ZONA
        if(currentObject == 1) {
            // Covers field text that arrives before any item element has opened, when addedItems-1
            // would be -1.
            if(addedItems <= 0) {return;} //necesitamos haber agregado un item antes de continuar
            Zone z = zonesArray.get(addedItems-1);

            switch (currentTag) {
                case 1:
                    // Later chunks are joined as decimal digits: a stored code of 12 plus the
                    // chunk "34" parses as 1234.
                    if(z.getCode() == 0) //si es la primera vez estan todos los valores a 0
                        z.setCode(Integer.parseInt(value));
                    else
                        z.setCode(Integer.parseInt(z.getCode() + value)); //concatenamos
                    break;

                case 2:
                    // A name split across chunks is rebuilt by appending each chunk in order.
                    if(z.getName() == null) //si es la primera vez estan todos los valores a null
                        z.setName(value);
                    else
                        z.setName(z.getName() + value); //concatenamos
                    break;
            }
        }

        //SOY UN PROGRAMA
        if(currentObject == 4) {
            if(addedItems <= 0) {return;} //necesitamos haber agregado un item antes de continuar
            Program p = heatingProgramsArray.get(addedItems-1);
            switch (currentTag) {
	            case 8:
	                // The first chunk is parsed as is; later chunks append digits to the stored
	                // number, as with the zone code.
	                if(p.getAssociatedZone() == 0) //si es la primera vez estan todos los valores a 0
	                    p.setAssociatedZone(Integer.parseInt(value));
	                else
	                    p.setAssociatedZone(Integer.parseInt(p.getAssociatedZone()+value)); //concatenamos
	                break;
	
	            case 9:
	                if(p.getStatus() == 0) //si es la primera vez estan todos los valores a 0
	                    p.setStatus(Integer.parseInt(value));
	                else
	                    p.setStatus(Integer.parseInt(p.getStatus()+value)); //concatenamos
	                break;
	
	            case 10:
	                // -1 marks a day that is not set yet; later chunks append digits as above.
	                if(p.programDay.day == -1) //si es la primera vez estan todos los valores a -1
	                    p.programDay.day = Integer.parseInt(value);
	                else
	                    p.programDay.day = Integer.parseInt(p.programDay.day+value); //concatenamos
	                break;
	
	            case 11:
	                // Times arrive as 8 characters, such as "07:30:00", which formatTime turns
	                // into 7*60+30 = 450 minutes. A chunk of any other length is buffered in
	                // tempTime until 8 characters have collected.
	                if(value.length() == 8) { //si no se separo el string en dos, el valor ya es completo
	                    p.programDay.block1Init = formatTime(value);
	                }
	                else { //la cadena de caracteres podia contener 8 de longitud como maximo
	                    tempTime += value; //lo almacenamos temporalmente
	                    if(tempTime.length() == 8) //ahora si podemos convertirlo
	                        p.programDay.block1Init = formatTime(tempTime);
	                }

	                break;
	
	            case 12:
	                if(value.length() == 8) { //si no se separo el string en dos, el valor ya es completo
	                    p.programDay.block1Finish = formatTime(value);
	                    // Minutes run from 0 to 1440. A finish of 00:00 is stored as 1440, so the
	                    // block runs to the end of the day instead of ending at minute 0.
	                    if(p.programDay.block1Finish == 0) p.programDay.block1Finish = 1440; //00:00 no es valido, se usa el fin del dia
	                }
	                else { //la cadena de caracteres podia contener 8 de longitud como maximo
	                    tempTime += value; //lo almacenamos temporalmente
	                    if(tempTime.length() == 8) { //ahora si podemos convertirlo
	                        p.programDay.block1Finish = formatTime(tempTime);
	                        if(p.programDay.block1Finish == 0) p.programDay.block1Finish = 1440; //00:00 no es valido, se usa el fin del dia
	                    }
	                }
	                break;
	
	            case 13:
	                // The stored command is an int, so the next chunk is appended to its decimal
	                // text and the digits are extracted again.
	                if(p.programDay.block1Command == -1) //si es la primera vez estan todos los valores a -1
	                    p.programDay.block1Command = getCommandFromHeatingString(value);
	                else
	                    p.programDay.block1Command = getCommandFromHeatingString(p.programDay.block1Command+value); //concatenamos
	                break;
	
	            case 14:
	                if(value.length() == 8) { //si no se separo el string en dos, el valor ya es completo
	                    p.programDay.block2Init = formatTime(value);
	                }
	                else { //la cadena de caracteres podia contener 8 de longitud como maximo
	                    tempTime += value; //lo almacenamos temporalmente
	                    if(tempTime.length() == 8) //ahora si podemos convertirlo
	                        p.programDay.block2Init = formatTime(tempTime);
	                }
	                break;
	
	            case 15:
	                if(value.length() == 8) { //si no se separo el string en dos, el valor ya es completo
	                    p.programDay.block2Finish = formatTime(value);
	                    if(p.programDay.block2Finish == 0) p.programDay.block2Finish = 1440; //00:00 no es valido, se usa el fin del dia
	                }
	                else { //la cadena de caracteres podia contener 8 de longitud como maximo
	                    tempTime += value; //lo almacenamos temporalmente
	                    if(tempTime.length() == 8) { //ahora si podemos convertirlo
	                        p.programDay.block2Finish = formatTime(tempTime);
	                        if(p.programDay.block2Finish == 0) p.programDay.block2Finish = 1440; //00:00 no es valido, se usa el fin del dia
	                    }
	                }
	                break;
	
	            case 16:
	                if(p.programDay.block2Command == -1) //si es la primera vez estan todos los valores a -1
	                    p.programDay.block2Command = getCommandFromHeatingString(value);
	                else
	                    p.programDay.block2Command = getCommandFromHeatingString(p.programDay.block2Command+value); //concatenamos
	                break;
	
	            case 17:
	                if(value.length() == 8) { //si no se separo el string en dos, el valor ya es completo
	                    p.programDay.block3Init = formatTime(value);
	                }
	                else { //la cadena de caracteres podia contener 8 de longitud como maximo
	                    tempTime += value; //lo almacenamos temporalmente
	                    if(tempTime.length() == 8) //ahora si podemos convertirlo
	                        p.programDay.block3Init = formatTime(tempTime);
	                }
	                break;
	
	            case 18:
	                if(value.length() == 8) { //si no se separo el string en dos, el valor ya es completo
	                    p.programDay.block3Finish = formatTime(value);
	                    if(p.programDay.block3Finish == 0) p.programDay.block3Finish = 1440; //00:00 no es valido, se usa el fin del dia
	                }
	                else { //la cadena de caracteres podia contener 8 de longitud como maximo
	                    tempTime += value; //lo almacenamos temporalmente
	                    if(tempTime.length() == 8) { //ahora si podemos convertirlo
	                        p.programDay.block3Finish = formatTime(tempTime);
	                        if(p.programDay.block3Finish == 0) p.programDay.block3Finish = 1440; //00:00 no es valido, se usa el fin del dia
	                    }
	                }
	                break;
	
	            case 19:
	                if(p.programDay.block3Command == -1) //si es la primera vez estan todos los valores a -1
	                    p.programDay.block3Command = getCommandFromHeatingString(value);
	                else
	                    p.programDay.block3Command = getCommandFromHeatingString(p.programDay.block3Command+value); //concatenamos
	                break;
	
	            case 20:
	                if(value.length() == 8) { //si no se separo el string en dos, el valor ya es completo
	                    p.programDay.block4Init = formatTime(value);
	                }
	                else { //la cadena de caracteres podia contener 8 de longitud como maximo
	                    tempTime += value; //lo almacenamos temporalmente
	                    if(tempTime.length() == 8) //ahora si podemos convertirlo
	                        p.programDay.block4Init = formatTime(tempTime);
	                }
	                break;
	
	            case 21:
	                if(value.length() == 8) { //si no se separo el string en dos, el valor ya es completo
	                    p.programDay.block4Finish = formatTime(value);
	                    if(p.programDay.block4Finish == 0) p.programDay.block4Finish = 1440; //00:00 no es valido, se usa el fin del dia
	                }
	                else { //la cadena de caracteres podia contener 8 de longitud como maximo
	                    tempTime += value; //lo almacenamos temporalmente
	                    if(tempTime.length() == 8) { //ahora si podemos convertirlo
	                        p.programDay.block4Finish = formatTime(tempTime);
	                        if(p.programDay.block4Finish == 0) p.programDay.block4Finish = 1440; //00:00 no es valido, se usa el fin del dia
	                    }
	                }
	                break;
	
	            case 22:
	                if(p.programDay.block4Command == -1) //si es la primera vez estan todos los valores a -1
	                    p.programDay.block4Command = getCommandFromHeatingString(value);
	                else
	                    p.programDay.block4Command = getCommandFromHeatingString(p.programDay.block4Command+value); //concatenamos
	                break;
	
	            case 23:
	                if(value.length() == 8) { //si no se separo el string en dos, el valor ya es completo
	                    p.programDay.block5Init = formatTime(value);
	                }
	                else { //la cadena de caracteres podia contener 8 de longitud como maximo
	                    tempTime += value; //lo almacenamos temporalmente
	                    if(tempTime.length() == 8) //ahora si podemos convertirlo
	                        p.programDay.block5Init = formatTime(tempTime);
	                }
	                break;
	
	            case 24:
	                if(value.length() == 8) { //si no se separo el string en dos, el valor ya es completo
	                    p.programDay.block5Finish = formatTime(value);
	                    if(p.programDay.block5Finish == 0) p.programDay.block5Finish = 1440; //00:00 no es valido, se usa el fin del dia
	                }
	                else { //la cadena de caracteres podia contener 8 de longitud como maximo
	                    tempTime += value; //lo almacenamos temporalmente
	                    if(tempTime.length() == 8) { //ahora si podemos convertirlo
	                        p.programDay.block5Finish = formatTime(tempTime);
	                        if(p.programDay.block5Finish == 0) p.programDay.block5Finish = 1440; //00:00 no es valido, se usa el fin del dia
	                    }
	                }
	                break;
	
	            case 25:
	                if(p.programDay.block5Command == -1) //si es la primera vez estan todos los valores a -1
	                    p.programDay.block5Command = getCommandFromHeatingString(value);
	                else
	                    p.programDay.block5Command = getCommandFromHeatingString(p.programDay.block5Command+value); //concatenamos
	                break;
	
	            case 26:
	                if(value.length() == 8) { //si no se separo el string en dos, el valor ya es completo
	                    p.programDay.block6Init = formatTime(value);
	                }
	                else { //la cadena de caracteres podia contener 8 de longitud como maximo
	                    tempTime += value; //lo almacenamos temporalmente
	                    if(tempTime.length() == 8) //ahora si podemos convertirlo
	                        p.programDay.block6Init = formatTime(tempTime);
	                }
	                break;
	
	            case 27:
	                if(value.length() == 8) { //si no se separo el string en dos, el valor ya es completo
	                    p.programDay.block6Finish = formatTime(value);
	                    if(p.programDay.block6Finish == 0) p.programDay.block6Finish = 1440; //00:00 no es valido, se usa el fin del dia
	                }
	                else { //la cadena de caracteres podia contener 8 de longitud como maximo
	                    tempTime += value; //lo almacenamos temporalmente
	                    if(tempTime.length() == 8) { //ahora si podemos convertirlo
	                        p.programDay.block6Finish = formatTime(tempTime);
	                        if(p.programDay.block6Finish == 0) p.programDay.block6Finish = 1440; //00:00 no es valido, se usa el fin del dia
	                    }
	                }
	                break;
	
	            case 28:
	                if(p.programDay.block6Command == -1) //si es la primera vez estan todos los valores a -1
	                    p.programDay.block6Command = getCommandFromHeatingString(value);
	                else
	                    p.programDay.block6Command = getCommandFromHeatingString(p.programDay.block6Command+value); //concatenamos
	                break;
	        }

            
        }

        //SOY UNA ZONA DE LUZ
        if(currentObject == 5) {
            if(addedItems <= 0) {return;} //necesitamos haber agregado un item antes de continuar
            Zone z = zoneLoadsArray.get(addedItems-1);

            switch (currentTag) {
                case 29:
                    // Lighting zones use the same first-chunk and append rules as ordinary zones.
                    if(z.getCode() == 0) //si es la primera vez estan todos los valores a 0
                        z.setCode(Integer.parseInt(value));
                    else
                        z.setCode(Integer.parseInt(z.getCode() + value)); //concatenamos
                    break;

                case 30:
                    if(z.getName() == null) //si es la primera vez estan todos los valores a null
                        z.setName(value);
                    else
                        z.setName(z.getName() + value); //concatenamos
                    break;
            }
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName)throws SAXException {
        // Clearing tempTime here stops a partial time from one element being joined to the next
        // element's time. With currentTag at -1, text after the closing tag is ignored.
        currentTag = -1;
        tempTime = "";

        // Only container end tags reset the index. Ending a single item keeps the count, so the
        // next item gets the following index.
        if(localName.equalsIgnoreCase("zones")){
            addedItems = 0;
        }
        else
        if(localName.equalsIgnoreCase("securitymodules")){
            addedItems = 0;
        }
        else
        if(localName.equalsIgnoreCase("scenes")){
            addedItems = 0;
        }
        else
        if(localName.equalsIgnoreCase("heatingprograms")){
            addedItems = 0;
        }
        else
        if(localName.equalsIgnoreCase("zoneloads")){
            addedItems = 0;
        }
    }

    //convierte "hh:mm..." en minutos desde el inicio del dia
    private int formatTime(String time) {
        // Only the hour and minute parts are used, so anything after a second colon is ignored. A
        // string with no colon throws ArrayIndexOutOfBoundsException, and a non-numeric part
        // throws NumberFormatException.
        String[] hours = time.split(":");

        return ((Integer.parseInt(hours[0])*60) + Integer.parseInt(hours[1]));
    }

    private int getCommandFromHeatingString(String value) {
        //dejar el valor solo con numeros
        value = value.replaceAll("[\\D]", "");
        int temp = 0;
        // Text with no digits at all gives 0.
        if(value == null || value.equals(""))
            return temp;
        // Digits too long for an int also fall back to 0.
        try {
            temp = Integer.parseInt(value);
        }
        catch(Exception ex){

        }
        return temp;
    }

    /**
     * Returns the list the handler itself fills, so items parsed later appear in it.
     */
    public LinkedList<Zone> getZonesArray() {
        return zonesArray;
    }

    public void setZonesArray(LinkedList<Zone> zonesArray) {
        this.zonesArray = zonesArray;
    }

    public LinkedList<Zone> getZoneLoadsArray() {
        return zoneLoadsArray;
    }

    public void setZoneLoadsArray(LinkedList<Zone> zoneLoadsArray) {
        this.zoneLoadsArray = zoneLoadsArray;
    }

    public LinkedList<Program> getHeatingProgramsArray() {
        return heatingProgramsArray;
    }

    public void setHeatingProgramsArray(LinkedList<Program> heatingProgramsArray) {
        this.heatingProgramsArray = heatingProgramsArray;
    }
}
