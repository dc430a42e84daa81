package com.selvirio.stratusphere.dao.urldetails;

import com.selvirio.stratusphere.model.urldetails.UrlDetails;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

import javax.sql.DataSource;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Looks up URLs in tnt_audit.url_details.
 */
public class UrlDetailsDao {

	private final JdbcTemplate jdbcTemplate;
	/**
	 * Entries are never evicted. URLs with no row are not cached.
	 */
	private final Map<String, UrlDetails> cache = new ConcurrentHashMap<>();

	public UrlDetailsDao(DataSource dataSource) {
		this.jdbcTemplate = new JdbcTemplate(dataSource);
	}

	/**
	 * @param insertIfMissing Insert the URL when it has no row yet
	 * @param useCache        Answer from, and keep the answer in, the URLs already looked up
	 * @return The URL's details; null when it has no row and insertIfMissing is false
	 */
	public Future<UrlDetails> getByUrl(URI uri, boolean insertIfMissing, boolean useCache) {
		String url = uri.toString();
		// With useCache false, the cache is neither read nor written.
		UrlDetails urlDetails = useCache ? cache.get(url) : null;
		if (urlDetails == null) {
			if (insertIfMissing) {
				// A URL that already has a row is not an error, so concurrent callers can pass the
				// same URL.
				jdbcTemplate.update("insert into tnt_audit.url_details (url) values (?) on conflict (url) do nothing", url);
			}
			try {
				urlDetails = jdbcTemplate.queryForObject("select id from tnt_audit.url_details where url = ?",
						(rs, rowNum) -> new UrlDetails(rs.getInt("id")), url);
			} catch (EmptyResultDataAccessException e) {
				// A missing row completes with null rather than throwing.
				return CompletableFuture.completedFuture(null);
			}
			if (useCache) {
				cache.put(url, urlDetails);
			}
		}
		return CompletableFuture.completedFuture(urlDetails);
	}
}
