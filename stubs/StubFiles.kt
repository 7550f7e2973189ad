// Stand-in for the schedule server: reading uploads (multipart form data, the .docx table).
package stubs

import java.io.IOException
import java.util.zip.ZipInputStream
import javax.xml.parsers.DocumentBuilderFactory
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okio.Buffer
import org.w3c.dom.Element

internal class FilePart(val filename: String?, val contentType: String?, val bytes: ByteArray)

private const val W = "http://schemas.openxmlformats.org/wordprocessingml/2006/main"

/** The parts of a multipart/form-data body by their form name. */
internal fun multipart(contentType: String?, body: ByteArray): Map<String, FilePart> {
    val boundary = contentType?.toMediaTypeOrNull()?.parameter("boundary") ?: bad("Ожидается multipart/form-data")
    val parts = mutableMapOf<String, FilePart>()
    try {
        MultipartReader(Buffer().write(body), boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"].orEmpty()
                val name = Regex("""(?:^|;)\s*name="([^"]*)"""").find(disposition)?.groupValues?.get(1) ?: continue
                val filename = Regex("""filename="([^"]*)"""").find(disposition)?.groupValues?.get(1)
                parts[name] = FilePart(filename, part.headers["Content-Type"], part.body.readByteArray())
            }
        }
    } catch (e: IOException) {
        bad("Некорректный multipart-запрос")
    }
    return parts
}

/** The first table of a .docx: each row's cells, a cell's text joined from its w:t runs. */
internal fun docxTable(bytes: ByteArray): List<List<String>> {
    val doc = try {
        val xml = ZipInputStream(bytes.inputStream()).use { zip ->
            generateSequence { zip.nextEntry }.firstOrNull { it.name == "word/document.xml" }?.let { zip.readBytes() }
        } ?: throw IOException("word/document.xml missing")
        DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }.newDocumentBuilder().parse(xml.inputStream())
    } catch (e: Exception) {
        bad("Не удалось прочитать .docx")
    }
    val table = doc.getElementsByTagNameNS(W, "tbl").item(0) as? Element ?: bad("В файле нет таблицы замен")
    return children(table, "tr").map { tr ->
        children(tr, "tc").map { tc ->
            val runs = tc.getElementsByTagNameNS(W, "t")
            (0 until runs.length).joinToString("") { runs.item(it).textContent }.trim()
        }
    }
}

private fun children(parent: Element, localName: String): List<Element> =
    (0 until parent.childNodes.length).map { parent.childNodes.item(it) }
        .filterIsInstance<Element>().filter { it.namespaceURI == W && it.localName == localName }
