package com.syratec.db.dao;

import java.sql.Connection;
import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;
import org.springframework.jdbc.support.JdbcUtils;

/**
 * Stand-in for the maker's JDBC dao (not available here): spring-jdbc runs every statement on the
 * one connection the dao holds, so per-connection state such as last_insert_id() or
 * FOREIGN_KEY_CHECKS carries from one statement to the next. close() releases the connection.
 */
public class F9JdbcDao implements AutoCloseable {

  public static final long UNKNOWN_TENANT = -1L;

  private final Connection connection;
  private final JdbcTemplate jdbcTemplate;

  public F9JdbcDao(final Connection connection) {
    this.connection = connection;
    this.jdbcTemplate = new JdbcTemplate(new SingleConnectionDataSource(connection, true));
  }

  public int update(final String sql, final Object... args) {
    return jdbcTemplate.update(sql, args);
  }

  public <T> T queryForObject(final String sql, final Object[] args, final RowMapper<T> rowMapper) {
    return jdbcTemplate.queryForObject(sql, rowMapper, args);
  }

  public <T> List<T> query(final String sql, final Object[] args, final RowMapper<T> rowMapper) {
    return jdbcTemplate.query(sql, rowMapper, args);
  }

  public <T> T query(final String sql, final Object[] args, final ResultSetExtractor<T> extractor) {
    return jdbcTemplate.query(sql, extractor, args);
  }

  @Override
  public void close() {
    JdbcUtils.closeConnection(connection);
  }
}
